/*
 * Adds a preview to the file list: tapping a file loads it into a SoundPool and plays it once. The
 * listener set when the view is created finishes the playback. The pool is released when the
 * fragment is destroyed.
 */
package pl.elmenex.bit.mainActivity.fileloader

import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.nononsenseapps.filepicker.AbstractFilePickerFragment
import com.nononsenseapps.filepicker.FilePickerFragment
import java.io.File

class SoundPickerFragment : FilePickerFragment() {

    /**
     * Up to ten streams can play at once. A single pool serves every tap for the fragment's
     * lifetime.
     */
    private val soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Play each sample once as soon as it is loaded, then free it
        soundPool.setOnLoadCompleteListener { _, sampleId, _ ->
            soundPool.play(sampleId, 1f, 1f, 1, 0, 1f)
            // Unloading each sample after it starts keeps repeated taps from piling up samples in
            // the pool.
            soundPool.unload(sampleId)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onClickCheckable(view: View, viewHolder: AbstractFilePickerFragment<File>.CheckableViewHolder) {
        super.onClickCheckable(view, viewHolder)
        // Loading is asynchronous, so the sound plays later, inside the load-complete listener.
        soundPool.load(viewHolder.file.absolutePath, 10)
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }
}
