/*
 * Runs the settings screen: it inflates the layout, sends each control's click to a
 * SettingsViewModel or to the activity-shared MainActivityPresenter, and redraws the controls from
 * two observed streams. Clicks go to the view models, and changes come back through uiStateLive as
 * TempoState values. Each value is mapped to one helper that checks a toggle in its group, shows
 * the tempo, shows or hides the MIDI container, or opens the tempo dialog. A separate buyStateLive
 * stream shows or hides the purchase control. Every helper goes through requireView, so it only
 * works while the fragment's view exists.
 */
package pl.elmenex.bit.settings.settingsscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import pl.elmenex.bit.R
import pl.elmenex.bit.billing.RxBillingRepository.PurchaseState
import pl.elmenex.bit.mainActivity.MainActivityPresenter
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.util.observe

/**
 * Implements GetTempoDialogCallback so that the tempo dialog it opens can hand the chosen value
 * back to this fragment.
 */
class SettingsFragment : Fragment(), GetTempoDialog.GetTempoDialogCallback {

    /**
     * Resolved through Koin on first access and scoped to this fragment, not shared with the
     * activity.
     */
    private val viewModel: SettingsViewModel by lazy { getViewModel<SettingsViewModel>() }
    /**
     * Taken from the host activity's ViewModelStore, so it is the same instance the activity uses.
     * Because it is lazy, the cast to ViewModelStoreOwner runs on first use, which happens only
     * inside click listeners while the fragment is attached.
     */
    private val activityModel: MainActivityPresenter by lazy {
        getSharedViewModel<MainActivityPresenter>(from = { activity as ViewModelStoreOwner })
    }
    private val tracking: AnalyticsTracker by inject()

    /**
     * The four bar toggles act as a single-choice group: each setBarsNSelected checks one and
     * clears the other three. For example, TempoMode3 leaves only button_bars_3 checked.
     */
    private fun setBars1Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_bars_1).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.button_bars_2).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_3).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_4).isChecked = false
    }

    private fun setBars2Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_bars_1).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_2).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.button_bars_3).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_4).isChecked = false
    }

    private fun setBars3Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_bars_1).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_2).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_3).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.button_bars_4).isChecked = false
    }

    private fun setBars4Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_bars_1).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_2).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_3).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_bars_4).isChecked = true
    }

    /**
     * The on and off toggles form a pair, and this helper and setMetronomeOn always leave exactly
     * one of them checked.
     */
    private fun setMetronomeOff() {
        requireView().findViewById<ToggleButton>(R.id.metronome_on).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.metronome_off).isChecked = true
    }

    private fun setMetronomeOn() {
        requireView().findViewById<ToggleButton>(R.id.metronome_on).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.metronome_off).isChecked = false
    }

    private fun showTempoDialog() {
        // The dialog opens at the tempo that getTempo returns.
        GetTempoDialog.newInstance(viewModel.getTempo()).apply {
            // Registers this fragment as the dialog's target; the fragment implements
            // GetTempoDialogCallback, so a chosen tempo comes back through onTempoSelected.
            setTargetFragment(this@SettingsFragment, 0)
        }.show(
            requireFragmentManager(),
            GetTempoDialog::class.java.simpleName
        )
    }

    private fun showMidiContainer() {
        requireView().findViewById<LinearLayout>(R.id.button_midi_container).visibility =
            LinearLayout.VISIBLE
    }

    /**
     * GONE also removes the container's space from the layout, and showMidiContainer restores it
     * with VISIBLE.
     */
    private fun hideMidiContainer() {
        requireView().findViewById<LinearLayout>(R.id.button_midi_container).visibility =
            LinearLayout.GONE
    }

    /**
     * Each listener only forwards the click and sets no checked state itself. The toggles are set
     * from view model state by the uiStateLive observer in onViewCreated.
     */
    private fun bindClickListeners() {
        requireView().findViewById<Button>(R.id.tempo_button).setOnClickListener {
            // Each tap passes the wall-clock time in milliseconds to the view model.
            viewModel.tapTempo(System.currentTimeMillis())
        }
        requireView().findViewById<Button>(R.id.set_tempo_button).setOnClickListener {
            viewModel.reset()
        }
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_4).setOnClickListener {
            viewModel.selectQuarter()
        }
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_8).setOnClickListener {
            viewModel.selectEighth()
        }
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_16).setOnClickListener {
            viewModel.selectSixteenth()
        }
        requireView().findViewById<ToggleButton>(R.id.button_bars_1).setOnClickListener {
            viewModel.selectMode1()
        }
        requireView().findViewById<ToggleButton>(R.id.button_bars_2).setOnClickListener {
            viewModel.selectMode2()
        }
        requireView().findViewById<ToggleButton>(R.id.button_bars_3).setOnClickListener {
            viewModel.selectMode3()
        }
        requireView().findViewById<ToggleButton>(R.id.button_bars_4).setOnClickListener {
            viewModel.selectMode4()
        }
        requireView().findViewById<LinearLayout>(R.id.set_sound_button).setOnClickListener {
            activityModel.openSoundSetup()
        }
        requireView().findViewById<LinearLayout>(R.id.resetSoundsButton).setOnClickListener {
            viewModel.reloadDatabase()
        }
        requireView().findViewById<LinearLayout>(R.id.button_midi_container).setOnClickListener {
            activityModel.openMidiSetup()
        }
        requireView().findViewById<ToggleButton>(R.id.metronome_on).setOnClickListener {
            viewModel.enableMetronome()
        }
        requireView().findViewById<ToggleButton>(R.id.metronome_off).setOnClickListener {
            viewModel.disableMetronome()
        }
        requireView().findViewById<LinearLayout>(R.id.buyAppButton).setOnClickListener {
            // Passes the host activity to the view model's buy call.
            viewModel.buy(requireActivity())
        }
    }

    private fun setQuant14Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_4).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_8).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_16).isChecked = false
    }

    private fun setQuant116Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_4).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_8).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_16).isChecked = true
    }

    private fun setQuant18Selected() {
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_4).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_8).isChecked = true
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_16).isChecked = false
    }

    /**
     * Used for the Idle state, where all three subdivision toggles are cleared and none appears
     * selected.
     */
    private fun setQuantNoneSelected() {
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_4).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_8).isChecked = false
        requireView().findViewById<ToggleButton>(R.id.button_quant_1_16).isChecked = false
    }

    /**
     * The bpm value fills the format argument of the settings_tempo_text string resource.
     */
    private fun showTempo(tempo: Int) {
        requireView().findViewById<TextView>(R.id.tempo_text_view).text =
            getString(R.string.settings_tempo_text, tempo)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        // Hides the purchase control once the state is PURCHASED. The when is an expression, so it
        // must cover both PurchaseState values to compile.
        observe(viewModel.buyStateLive) {
            requireView().findViewById<LinearLayout>(R.id.buyAppButton).visibility = when (it) {
                PurchaseState.PURCHASED -> View.GONE
                PurchaseState.NOT_PURCHASED -> View.VISIBLE
            }
        }
        // Each TempoState maps to exactly one UI helper, so the screen reflects only the latest
        // emitted state of each kind.
        observe(viewModel.uiStateLive) { state ->
            when (state) {
                TempoState.MidiConnected -> showMidiContainer()
                TempoState.MidiDisconnected -> hideMidiContainer()
                is TempoState.SetBpm -> showTempo(state.bpm)
                // ResetTempo does not change any control; it only opens the tempo dialog.
                TempoState.ResetTempo -> showTempoDialog()
                TempoState.Enabled -> setMetronomeOn()
                TempoState.Disabled -> setMetronomeOff()
                TempoState.Quarter -> setQuant14Selected()
                TempoState.Eighth -> setQuant18Selected()
                TempoState.Sixteenth -> setQuant116Selected()
                // Ready does no UI work; it only records a screen view under the enum constant's
                // name.
                TempoState.Ready -> tracking.trackScreen(requireActivity(), AnalyticsScreen.SETTINGS.name)
                TempoState.Idle -> setQuantNoneSelected()
                TempoState.TempoMode1 -> setBars1Selected()
                TempoState.TempoMode2 -> setBars2Selected()
                TempoState.TempoMode3 -> setBars3Selected()
                TempoState.TempoMode4 -> setBars4Selected()
            }
        }
        // Start from 120 BPM, eighth notes, two bars and the metronome on
        viewModel.apply {
            // Each default is applied twice: through the view model and directly on the widgets,
            // so the screen shows it without waiting for an emission. The observers are registered
            // above, so any states these calls emit also reach them. This block runs on every view
            // creation and replaces whatever values the view model held.
            setBpm(120)
            showTempo(120)
            selectEighth()
            setQuant18Selected()
            selectMode2()
            setBars2Selected()
            enableMetronome()
            setMetronomeOn()
        }
        // Called last, after the listeners, observers and defaults are in place.
        viewModel.subscribeToEvents()
    }

    /**
     * Only calls super; no listeners or observers are released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The tempo text is not changed here; it updates only when the view model emits SetBpm.
     */
    override fun onTempoSelected(tempo: Int) {
        viewModel.setBpm(tempo)
    }
}
