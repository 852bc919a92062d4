/*
 * Shows a grid of sampler pads with record, play and finish controls, and hands every pad touch
 * and button click to the fragment-scoped EditorViewModel. The fragment then redraws itself only
 * from the ScreenEvent values that view model emits. Screen changes from the activity-shared
 * MainActivityPresenter switch the view model into edit or MIDI mode. In edit mode the fragment
 * asks for an audio file and passes the result to importAndLoad; in MIDI mode it opens
 * GetMidiDialog, whose note comes back through onMidiNote. Purchase state decides whether a banner
 * ad is shown and loaded. In onViewCreated the pads are collected before listeners are bound, and
 * every observer is registered before presenter.start().
 */
package pl.elmenex.bit.editor2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import pl.elmenex.bit.R
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.keyboard.keyboardscreen.GetMidiDialog
import pl.elmenex.bit.mainActivity.MainActivityPresenter
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.util.RequestCodes
import pl.elmenex.bit.util.observe
import pl.elmenex.bit.util.toast
import timber.log.Timber

/**
 * Implements the dialog callback so that GetMidiDialog, given this fragment in showMidiDialog, can
 * hand the picked note back to onMidiNote.
 */
class KeyboardFragment : Fragment(), GetMidiDialog.GetMidiDialogCallback {
    private val presenter by lazy {
        getViewModel<EditorViewModel>()
    }

    /**
     * Scoped to the activity rather than the fragment, so the screenEvents it emits are the same
     * stream the activity drives.
     */
    private val activityPresenter by lazy {
        getSharedViewModel<MainActivityPresenter>()
    }

    private val tracking: AnalyticsTracker by lazy {
        get<AnalyticsTracker>()
    }

    /**
     * Pad positions here are the indices used both ways with the view model: onTrackSelected and
     * stopTrack send them, and the SetButton events carry them back.
     */
    private var padButtons = ArrayList<Button>()

    private fun showFinishButton() {
        requireView().findViewById<LinearLayout>(R.id.rec_buttons).visibility =
            View.GONE
        requireView().findViewById<Button>(R.id.finish_button).visibility =
            View.VISIBLE
    }

    private fun showRecButtons() {
        requireView().findViewById<Button>(R.id.finish_button).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.rec_buttons).visibility =
            View.VISIBLE
    }

    private fun showLoading() {
        requireView().findViewById<FrameLayout>(R.id.loading_sample_progress).visibility =
            View.VISIBLE
    }

    private fun hideLoading() {
        requireView().findViewById<FrameLayout>(R.id.loading_sample_progress).visibility =
            View.GONE
    }

    private fun setPlayEnabled(enabled: Boolean) {
        requireView().findViewById<ToggleButton>(R.id.play_button).isEnabled =
            enabled
    }

    private fun setPlayChecked(checked: Boolean) {
        requireView().findViewById<ToggleButton>(R.id.play_button).isChecked =
            checked
    }

    private fun setRecEnabled(enabled: Boolean) {
        requireView().findViewById<ToggleButton>(R.id.button_rec).isEnabled =
            enabled
    }

    private fun setRecChecked(checked: Boolean) {
        requireView().findViewById<ToggleButton>(R.id.button_rec).isChecked =
            checked
    }

    /**
     * Walks the table row by row and then across each row, so a pad's index is the count of
     * buttons in earlier rows plus its column. With four rows of four, row 1, column 2
     * (zero-based) becomes index 6. Every row child must be a Button, or the cast throws; 16 is
     * only the starting capacity.
     */
    private fun findPadButtons(): ArrayList<Button> {
        val tempButtons = ArrayList<Button>(16)
        for (i in 0 until (requireView().findViewById<LinearLayout>(R.id.buttons_table)).childCount) {
            val row =
                requireView().findViewById<LinearLayout>(R.id.buttons_table)
                    .getChildAt(i) as ViewGroup
            for (j in 0 until row.childCount) {
                tempButtons.add(row.getChildAt(j) as Button)
            }
        }
        return tempButtons
    }

    /**
     * Must run after padButtons is filled, because setPadTouchListeners only covers the buttons
     * already in that list.
     */
    private fun bindListeners() {
        setPadTouchListeners()
        requireView().findViewById<Button>(R.id.finish_button)
            .setOnClickListener { presenter.resetToNormal() }
        requireView().findViewById<ToggleButton>(R.id.button_rec)
            .setOnClickListener {
                presenter.onRecordClicked()
            }
        requireView().findViewById<ToggleButton>(R.id.play_button)
            .setOnClickListener {
                presenter.onPlayClicked()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.keyboard_screen, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        // Replaces the empty list, so it has to come before bindListeners below.
        padButtons = findPadButtons()

        bindListeners()

        // Only the sound setup and MIDI setup screens change the view model's mode; any other
        // screen value is ignored here.
        activityPresenter.screenEvents.observe(this) {
            when (it) {
                MainActivityPresenter.Screen.SOUNDSETUP -> presenter.enterEditMode()
                MainActivityPresenter.Screen.MIDISETUP -> presenter.enterMidiMode()
                else -> {
                    //Do nothing
                }
            }
        }
        presenter.purchaseLiveData.observe(this) { handlePurchases(state = it) }

        // Each ScreenEvent maps to one view change. ShowIdle changes no view and only reports the
        // keyboard screen to analytics.
        observe(presenter.uiEventLiveData) {
            when (it) {
                ScreenEvent.ShowIdle -> {
                    tracking.trackScreen(
                        requireActivity(),
                        AnalyticsScreen.KEYBOARD.name
                    )
                }
                ScreenEvent.ShowEditTrack -> performFileSearch()
                ScreenEvent.ShowMidiTrack -> showMidiDialog()
                ScreenEvent.ShowProgress -> showLoading()
                ScreenEvent.HideProgress -> hideLoading()
                is ScreenEvent.ShowToast -> showToastMessage(it.resourceId)
                is ScreenEvent.SetButtonEdit -> setPadState(
                    it.index, it.fileLoaded
                )
                is ScreenEvent.SetButtonNormal -> resetPad(it.index)
                is ScreenEvent.SetButtonMidi -> setPadLabel(
                    it.index, it.note
                )
                // ShowNormalButtons and ButtonsUpdated swap between the record and play row and
                // the single finish button, so only one of the two is visible at a time.
                ScreenEvent.ShowNormalButtons -> showRecButtons()
                ScreenEvent.ButtonsUpdated -> showFinishButton()
                is ScreenEvent.SetRecordButtonState -> setRecChecked(it.checked)
                is ScreenEvent.SetRecButtonEnabled -> setRecEnabled(it.enabled)
                is ScreenEvent.SetPlayButtonEnabled -> setPlayEnabled(it.enabled)
                is ScreenEvent.SetPlayButtonState -> setPlayChecked(it.playing)
            }
        }

        // Called only after every observer above is registered.
        presenter.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setPadTouchListeners() {
        // The listener returns false so the Button still handles the touch itself and keeps its
        // pressed-state drawable. Because the clickable Button takes the DOWN, the later UP or
        // CANCEL of the same gesture also reaches this listener. Each lambda captures its own
        // index i.
        for (i in padButtons.indices) {
            padButtons[i].setOnTouchListener { _, event ->
                when (event.action) {
                    // DOWN selects the pad; UP, or a gesture cancelled instead, stops its sound.
                    MotionEvent.ACTION_DOWN -> presenter.onTrackSelected(i)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        presenter.stopTrack(i)
                    }
                }
                false
            }
        }
    }

    /**
     * If the fragment is no longer attached, context is null and the message is dropped.
     */
    private fun showToastMessage(resourceId: Int) {
        (context ?: return).toast(resourceId)
    }

    /**
     * Back to the default blue pad with no label, as in normal mode.
     */
    private fun resetPad(index: Int) {
        padButtons[index].setBackgroundResource(R.drawable.pad_blue_selector)
        padButtons[index].text = ""
    }

    /**
     * The block runs only after both storage permissions are granted. The chosen document comes
     * back in onActivityResult under RequestCodes.pickSample.
     */
    private fun performFileSearch() {
        runWithPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            // Filter to show only audio files.
            intent.type = "audio/*"

            startActivityForResult(
                Intent.createChooser(intent, "Select file"),
                RequestCodes.pickSample
            )
        }
    }

    /**
     * Runs on every purchaseLiveData emission. PURCHASED hides the banner; NOT_PURCHASED shows it,
     * initializes MobileAds, attaches a listener that only logs, and requests an ad, so each
     * repeated NOT_PURCHASED issues a new request.
     */
    private fun handlePurchases(state: RxBillingRepository.PurchaseState) {
        // Show ads if user didn't pay
        val adView = requireView().findViewById<AdView>(
            R.id.adView
        )

        adView.visibility = when (state) {
            RxBillingRepository.PurchaseState.PURCHASED -> View.GONE
            RxBillingRepository.PurchaseState.NOT_PURCHASED -> View.VISIBLE
        }

        if (state == RxBillingRepository.PurchaseState.NOT_PURCHASED) {
            MobileAds.initialize(
                requireContext()
            ) {}
            val adRequest = AdRequest.Builder().build()
            requireView().findViewById<AdView>(
                R.id.adView
            ).adListener = object : com.google.android.gms.ads.AdListener() {
                // The integer is the SDK's load error code and is only written to the debug log.
                override fun onAdFailedToLoad(p0: Int) {
                    Timber.d(
                        "onAdFailedToLoad $p0"
                    )
                }

                override fun onAdLoaded() {
                    Timber.d(
                        "ad loaded"
                    )
                }
            }
            requireView().findViewById<AdView>(
                R.id.adView
            ).loadAd(adRequest)
        }
    }

    /**
     * Edit-mode colouring: yellow when the pad already has a sample, green when it has none. Any
     * label is cleared either way.
     */
    private fun setPadState(
        index: Int,
        fileLoaded: Boolean
    ) {
        if (fileLoaded)
            padButtons[index].setBackgroundResource(R.drawable.pad_yellow_selector)
        else
            padButtons[index].setBackgroundResource(R.drawable.pad_green_selector)
        padButtons[index].text = ""
    }

    /**
     * MIDI-mode pads use the same yellow as a loaded sample but show the assigned note as text.
     */
    private fun setPadLabel(
        index: Int,
        label: String
    ) {
        padButtons[index].setBackgroundResource(R.drawable.pad_yellow_selector)
        padButtons[index].text = label
    }

    private fun showMidiDialog() {
        // Passing this fragment makes it the target that receives onMidiNote from the dialog.
        val dialog = GetMidiDialog.newInstance(this)
        dialog.show(
            requireFragmentManager(),
            GetMidiDialog::class.java.simpleName
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        resultData: Intent?
    ) {
        // Only the sample-picker request is handled. A cancelled pick, or a result without an
        // Intent, leaves the pads unchanged.
        when (requestCode) {
            RequestCodes.pickSample -> if (resultCode ==
                Activity.RESULT_OK && resultData != null
            ) {
                val inputUri = resultData.data!!

                // The view model imports the picked audio URI and loads it as a sample.
                presenter.importAndLoad(inputUri)
            }
        }
    }

    /**
     * Receives the note number picked in GetMidiDialog and passes it on unchanged for the view
     * model to assign.
     */
    override fun onMidiNote(note: Int) {
        presenter.assignMidiTrack(note)
    }
}
