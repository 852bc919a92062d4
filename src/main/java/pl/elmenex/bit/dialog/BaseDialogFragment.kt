/*
 * Base for dialogs that inflate a layout chosen by subclasses, fill the screen width, and get an
 * onResumed hook after the fragment resumes.
 */
package pl.elmenex.bit.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {

    // Stretches the dialog window to the full width of the screen.
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(getLayoutId(), container, false)

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume, so subclasses act once the fragment is already resumed.
        onResumed()
    }

    abstract fun getLayoutId(): Int
    open fun onResumed() {}
}
