/*
 * Gives subclasses a shared CompositeDisposable whose subscriptions are disposed when the view
 * model is cleared.
 */
package pl.elmenex.bit.dialog

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

open class BaseViewModel : ViewModel() {

    private val container: CompositeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        // clear disposes the contained subscriptions but leaves the container usable.
        container.clear()
    }

    protected val disposables: CompositeDisposable get() = container
}
