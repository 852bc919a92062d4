/*
 * Runs the rhythm editor screen: it finds the pad grid and the control buttons in the inflated
 * layout, sends every click to the presenter, and turns each EditorEvent the presenter sends back
 * into a view change, toast, dialog or file operation. Three lists hold the pad holders, pads and
 * indicators in the same order, so one index reaches all three. They are filled in onViewCreated
 * before the presenter is started, and cleared again when the view is destroyed. Saving and
 * loading use app-private storage. For a picked file, the presenter checks the path and only its
 * last name segment is read.
 */
package pl.elmenex.bit.editor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import pl.elmenex.bit.R
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.editor.saveDialog.SaveDialog as SaveDialogFragment
import pl.elmenex.bit.mainActivity.fileloader.FilePickerLauncher
import pl.elmenex.bit.util.RequestCodes
import pl.elmenex.bit.util.observe
import pl.elmenex.bit.util.toast
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * Also serves as the save dialog's callback, so the name chosen in the dialog comes back through
 * onSave.
 */
class EditorFragment :
        Fragment(),
        SaveDialogFragment.SaveDialogCallback {
    private val viewModel: RhythmEditorPresenter by viewModel()
    private val tracking: AnalyticsTracker by inject()

    /**
     * Filled together in bindPadButtons with one entry per pad holder, so position k in buttons,
     * indicators and buttonHolders is the same pad.
     */
    private var buttons = ArrayList<Button>()
    private var indicators = ArrayList<View>()
    private var buttonHolders = ArrayList<View>()

    /**
     * The dialog gets this fragment as its callback, and the class's simple name is used as the
     * fragment tag.
     */
    private fun showSaveLoadDialog() {
        val newFragment = SaveDialogFragment.newInstance(this)
        newFragment.show(requireFragmentManager(), SaveDialogFragment::class.java.simpleName)
    }

    /**
     * Hides every pad; setPadSelected makes a pad visible again only when the presenter reports
     * its state.
     */
    private fun hideAllButtons() {
        for (button in buttonHolders) {
            button.visibility = View.GONE
        }
    }

    /**
     * Paints every indicator gray. With an empty list, before binding or after onDestroyView, it
     * does nothing.
     */
    private fun clearIndicators() {
        indicators.indices.forEach {
            setIndicatorColor(it, false)
        }
    }

    private fun bindButtons() {
        requireView().findViewById<Button>(R.id.previousTrackButton).setOnClickListener {
            viewModel.previousTrack()
        }

        requireView().findViewById<Button>(R.id.nextTrackButton).setOnClickListener {
            viewModel.nextTrack()
        }

        requireView().findViewById<ToggleButton>(R.id.play_button).setOnClickListener {
            viewModel.onPlayClicked()
        }

        requireView().findViewById<Button>(R.id.save_button).setOnClickListener {
            viewModel.onSaveClicked()
        }

        requireView().findViewById<Button>(R.id.load_button).setOnClickListener {
            viewModel.onLoadClicked()
        }

        requireView().findViewById<Button>(R.id.clear_track_button).setOnClickListener {
            viewModel.clearCurrentTrack()
        }

        requireView().findViewById<Button>(R.id.reset_all_button).setOnClickListener {
            viewModel.clearRhythm()
        }
    }

    /**
     * Walks editor_buttons as rows of holders, where each holder contains one view tagged
     * editor_button and one tagged editor_indicator. Holders are appended in row order, so the
     * click index i * 8 + j equals the list position as long as each row has 8 holders. For
     * example, row 1, column 2 gives 10 both ways.
     */
    private fun bindPadButtons() {
        val rows = requireView().findViewById<LinearLayout>(R.id.editor_buttons)
        val rowCount = rows.childCount
        for (i in 0 until rowCount) {
            val buttonsRow = rows.getChildAt(i) as ViewGroup
            val buttonsRowCount = buttonsRow.childCount
            for (j in 0 until buttonsRowCount) {
                val buttonHolder = buttonsRow.getChildAt(j) as ViewGroup
                // Stays hidden until a SetButton event for this pad arrives.
                buttonHolder.visibility = View.GONE
                buttonHolders.add(buttonHolder)
                val button = buttonHolder.findViewWithTag<Button>("editor_button")
                buttons.add(button)

                button.setOnClickListener {
                    // Pads are numbered row by row, 8 per row
                    val index = i * 8 + j
                    viewModel.updateStep(index)
                }

                val indicator = buttonHolder.findViewWithTag<View>("editor_indicator")
                indicators.add(indicator)
            }
        }
    }

    /**
     * The result comes back to onActivityResult, which reacts only to RequestCodes.pickRhythm.
     */
    private fun openFilePickerInternal() {
        FilePickerLauncher.launch(this)
    }

    /**
     * context?.run skips the toast when the fragment has no context, for example after it is
     * detached.
     */
    private fun showLoadedToastInternal() {
        context?.run { toast("Rhythm loaded") }
    }

    private fun showLoadErrorToastInternal() {
        context?.run { toast("Could not load rhythm file.") }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, once the observer is started, so the
        // position is refreshed each time the screen comes back.
        viewModel.refreshPosition()
    }

    /**
     * Called by the save dialog with the name the user entered. The presenter takes it from there.
     */
    override fun onSave(path: String) {
        viewModel.saveFile(path)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.editor_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindButtons()
        bindPadButtons()

        observe(viewModel.getEvents()) { event ->
            when (event) {
                // Records one screen view under the EDITOR name each time the presenter sends
                // OpenEditor.
                EditorEvent.OpenEditor -> tracking.trackScreen(requireActivity(), AnalyticsScreen.EDITOR.name)
                is EditorEvent.SetCurrentTrack -> showTrack(event.track)
                is EditorEvent.SetButton-> setPadSelected(event.i, event.b)
                EditorEvent.HideButtons -> hideAllButtons()
                is EditorEvent.SetPlayButton -> setPlayChecked(event.b)
                EditorEvent.ResetIndicators -> clearIndicators()
                is EditorEvent.SetPlayCount -> selectTrack(event.count)
                EditorEvent.ShowSaveLoadDialog -> showSaveLoadDialog()
                EditorEvent.OpenFilePicker -> openFilePickerInternal()
                EditorEvent.ShowLoadedToast -> showLoadedToastInternal()
                is EditorEvent.SetSaveAndLoadEnabled -> setSaveLoadEnabled(event.enabled)
                is EditorEvent.SaveToFile -> saveFile(event.filename, event.fileContent)
                EditorEvent.ShowLoadErrorToast -> showLoadErrorToastInternal()
            }
        }

        // Started only after the pads are bound and the observer is registered, so events sent
        // during start, such as SetButton with a pad index, find the lists already filled.
        viewModel.start()
    }

    /**
     * Other request codes are ignored. A missing intent or path, or a path the presenter rejects,
     * shows the load error toast instead of loading.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == RequestCodes.pickRhythm) {
            val path = intent?.data?.path
            if (path != null && viewModel.validateFileName(path)) {
                loadFile(path)
            } else {
                Toast.makeText(requireContext(), R.string.rhythm_load_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The index must be within the bound pads. Yellow marks a selected step and blue an unselected
     * one.
     */
    private fun setPadSelected(button: Int, selected: Boolean) {
        buttonHolders[button].visibility = View.VISIBLE
        if (selected) {
            buttons[button].setBackgroundResource(R.drawable.pad_yellow_selector)
        } else {
            buttons[button].setBackgroundResource(R.drawable.pad_blue_selector)
        }
    }

    private fun saveFile(filename: String, fileContent: String) {
        try {
            Timber.d("Saving to file: $filename")
            // Writes into app-private storage under the given name. A failed write is printed
            // and told to the user instead of the success toast.
            File(requireContext().filesDir, filename).writeText(fileContent)
            requireContext().toast("Rhythm saved")
        } catch (e: Exception) {
            e.printStackTrace()
            requireContext().toast("Could not save rhythm file.")
        }
    }

    /**
     * Keeps only the last path segment. For example, "/docs/rhythms/beat.txt" becomes "beat.txt",
     * which is then read as filesDir/beat.txt.
     */
    private fun loadFile(path: String) {
        val filename = path.substringAfterLast("/")
        // Only app-private storage is read; a name that is not there can't be loaded.
        val fileContent = try {
            File(requireContext().filesDir, filename).readText()
        } catch (e: IOException) {
            // Returns from loadFile, so a failed read never reaches the presenter.
            Toast.makeText(requireContext(), R.string.rhythm_load_error, Toast.LENGTH_SHORT).show()
            return
        }
        // The log and the hand-off run only after a successful read.
        Timber.d("File to load: $path")
        viewModel.loadRhythm(fileContent)
    }

    /**
     * Setting isChecked does not fire the OnClickListener, so mirroring the presenter's state here
     * does not call onPlayClicked again.
     */
    private fun setPlayChecked(checked: Boolean) {
        val toggleButton = requireView().findViewById<ToggleButton>(R.id.play_button)
        toggleButton.isChecked = checked
    }

    private fun setSaveLoadEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.load_button).isEnabled = enabled
        requireView().findViewById<Button>(R.id.save_button).isEnabled = enabled
    }

    /**
     * Asks the presenter to refresh the steps for this track, then labels it from one. For
     * example, track 0 is shown through track_title as 1.
     */
    private fun showTrack(track: Int) {
        viewModel.refreshSteps(track)
        val trackLabel = requireView().findViewById<TextView>(R.id.trackLabel)
        trackLabel.text = getString(R.string.track_title, track + 1)
    }

    /**
     * Highlights exactly one indicator: all turn gray, then the one at the position from
     * SetPlayCount takes the accent colour. That position must be below the number of bound
     * indicators.
     */
    private fun selectTrack(track: Int) {
        clearIndicators()
        setIndicatorColor(track, true)
    }

    /**
     * Does nothing when the fragment has no context, because the colours need one to be resolved.
     */
    private fun setIndicatorColor(position: Int, selected: Boolean) {
        context?.let { context ->
            if (selected) {
                indicators[position].setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                indicators[position].setBackgroundColor(ContextCompat.getColor(context, R.color.gray))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view binds its own pads, so the lists start empty again.
        buttons.clear()
        indicators.clear()
        buttonHolders.clear()
    }
}
