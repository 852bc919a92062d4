/*
 * Keeps the library's file-picker activity but supplies SoundPickerFragment as its list. This adds
 * sample playback while the library still handles the selection and the result.
 */
package pl.elmenex.bit.mainActivity.fileloader

import com.nononsenseapps.filepicker.AbstractFilePickerActivity
import com.nononsenseapps.filepicker.AbstractFilePickerFragment
import java.io.File

class PickerWithPlayActivity : AbstractFilePickerActivity<File>() {
    override fun getFragment(startPath: String?, mode: Int, allowMultiple: Boolean,
                             allowCreateDir: Boolean, allowExistingFile: Boolean,
                             singleClickSelects: Boolean): AbstractFilePickerFragment<File> {
        val fragment = SoundPickerFragment()
        // The options taken from the launch intent are passed through unchanged.
        fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir,
                allowExistingFile, singleClickSelects)
        return fragment
    }
}
