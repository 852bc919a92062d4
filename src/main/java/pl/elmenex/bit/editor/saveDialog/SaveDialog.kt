/*
 * Asks for a file name, hands it to the target fragment, and then dismisses itself. The target
 * fragment must implement SaveDialogCallback. The button starts disabled, and a text watcher
 * enables it only while the field holds non-whitespace text. The click handler also rejects blank
 * names with a toast. Creating the view records the save-dialog screen with the analytics tracker.
 */
package pl.elmenex.bit.editor.saveDialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.koin.android.ext.android.inject
import pl.elmenex.bit.R
import pl.elmenex.bit.dialog.BaseDialogFragment
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.util.toast

class SaveDialog : BaseDialogFragment() {

  /**
   * The cast runs on first use, at the first valid save, and throws ClassCastException if the
   * target fragment does not implement the callback.
   */
  private val callback: SaveDialogCallback by lazy { targetFragment as SaveDialogCallback }
  private val tracking: AnalyticsTracker by inject()

  interface SaveDialogCallback {
    fun onSave(fileName: String)
  }

  companion object {
    fun newInstance(callback: Fragment): SaveDialog {
      val dialog = SaveDialog()
      // Registers the caller as the target fragment with request code 1, which is what callback
      // later casts.
      dialog.setTargetFragment(callback, 1)
      return dialog
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<Button>(R.id.button).isEnabled = false
    requireView().findViewById<Button>(R.id.button).setOnClickListener {
      val fileName = requireView().findViewById<EditText>(R.id.editText).text.toString()
      // isBlank also rejects whitespace-only input such as "   ".
      if (fileName.isBlank()) {
        toast("file name cannot be empty")
      } else {
        callback.onSave(fileName)
        dismiss()
      }
    }

    requireView().findViewById<EditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Re-evaluated on every edit, so clearing the field disables the button again.
        requireView().findViewById<Button>(R.id.button).isEnabled = !requireView().findViewById<EditText>(R.id.editText).text.isBlank()
      }
    })
    tracking.trackScreen(requireActivity(), AnalyticsScreen.SAVE_DIALOG.name)
  }


  override fun getLayoutId(): Int {
    return R.layout.save_dialog
  }

}
