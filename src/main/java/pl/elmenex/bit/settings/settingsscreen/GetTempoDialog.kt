/*
 * Shows a seek-bar dialog for choosing a tempo and reports the choice to the fragment that opened
 * it. newInstance stores the starting bpm in the arguments. onViewCreated reads it back, positions
 * the seek bar, shows the text, registers the dialog as the seek bar listener and binds the target
 * fragment as the callback. While dragging, onProgressChanged only updates the text, and releasing
 * the bar sends the tempo and dismisses the dialog.
 */
package pl.elmenex.bit.settings.settingsscreen

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.koin.android.ext.android.inject
import pl.elmenex.bit.R
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.dialog.BaseDialogFragment

class GetTempoDialog : BaseDialogFragment(), SeekBar.OnSeekBarChangeListener {

    companion object {
        // Argument key holding the tempo the dialog starts with
        private var tempoKey = "GetTempoDialogStarting"

        fun getTempoKey(): String {
            return tempoKey
        }

        /**
         * The starting tempo travels in the fragment arguments, which the framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(bpm: Int): GetTempoDialog {
            val fragment = GetTempoDialog()
            val args = Bundle()
            args.putInt(getTempoKey(), bpm)
            fragment.arguments = args
            return fragment
        }
    }


    interface GetTempoDialogCallback {
        fun onTempoSelected(tempo: Int)
    }

    private val tracking: AnalyticsTracker by inject()


    private lateinit var callback: GetTempoDialogCallback

    private fun sendTempoAndDismiss() {
        val seekBar = requireView().findViewById<SeekBar>(R.id.seekBar)
        // Progress is offset by one, so progress 0 gives tempo 1 and progress 119 gives 120.
        callback.onTempoSelected(seekBar.progress + 1)
        dismiss()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Each release of the thumb commits the current value, so one drag yields one callback and
     * closes the dialog.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        sendTempoAndDismiss()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val tempoText = requireView().findViewById<TextView>(R.id.tempo_text_view)
        tempoText.text = getString(R.string.get_tempo_text, progress + 1)
    }

    override fun getLayoutId(): Int {
        return R.layout.get_tempo_dialog_layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to 120 when there are no arguments or the key is absent.
        val tempo = arguments?.getInt(getTempoKey(), 120) ?: 120
        // Progress is read back as progress + 1, so it holds one less than the tempo.
        requireView().findViewById<SeekBar>(R.id.seekBar).progress = tempo - 1
        // The listener is attached only afterwards, so setting the progress above fires no
        // onProgressChanged and the text must be set here.
        requireView().findViewById<TextView>(R.id.tempo_text_view).text =
            getString(R.string.get_tempo_text, tempo)
        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)
        // The dialog's target fragment must implement GetTempoDialogCallback,
        // otherwise this cast throws.
        callback = this.targetFragment as GetTempoDialogCallback
        tracking.trackScreen(requireActivity(), AnalyticsScreen.GET_TEMPO_DIALOG.name)

    }

}
