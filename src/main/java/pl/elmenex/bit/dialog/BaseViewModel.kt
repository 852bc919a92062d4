package pl.elmenex.bit.dialog

import androidx.lifecycle.ViewModel
import d.b.u.a_2

open class BaseViewModel : ViewModel() {

    private val disposables: a_2 = a_2()

    override fun onCleared() {
        super.onCleared()
        disposables.a()
    }

    /**
     * Subclasses reach the container only through this getter. The field is private and never
     * reassigned.
     */
    protected fun getDisposables(): a_2 = disposables
}
