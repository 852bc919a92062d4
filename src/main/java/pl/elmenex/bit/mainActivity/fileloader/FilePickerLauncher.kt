/*
 * Opens the custom picker from a fragment so the user can pick one existing file, starting in the
 * app's private files directory. The choice is delivered back to the same fragment.
 */
package pl.elmenex.bit.mainActivity.fileloader

import android.content.Intent
import androidx.fragment.app.Fragment
import com.nononsenseapps.filepicker.FilePickerActivity
import pl.elmenex.bit.util.RequestCodes
import timber.log.Timber

object FilePickerLauncher {
    fun launch(context: Fragment) {
        val i = Intent(context.context, PickerWithPlayActivity::class.java)

        i.putExtra(com.nononsenseapps.filepicker.FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)
        i.putExtra(com.nononsenseapps.filepicker.FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false)
        // MODE_FILE limits the selection to files, so folders cannot be returned.
        i.putExtra(com.nononsenseapps.filepicker.FilePickerActivity.EXTRA_MODE, com.nononsenseapps.filepicker.FilePickerActivity.MODE_FILE)

        Timber.d(context.context?.filesDir.toString())
        // When the fragment has no context, the safe calls make this extra null instead of
        // throwing.
        i.putExtra(com.nononsenseapps.filepicker.FilePickerActivity.EXTRA_START_PATH, context.context?.filesDir?.absolutePath)

        // The result comes back to this fragment's onActivityResult under RequestCodes.pickRhythm.
        context.startActivityForResult(i, RequestCodes.pickRhythm)
    }
}
