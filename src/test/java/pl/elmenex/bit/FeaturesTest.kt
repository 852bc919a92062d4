/*
 * End-to-end tests that launch the real MainActivity through AppTest and drive it with touches,
 * clicks, dialogs, activity results and USB packets. They then check views, the Sequencer and
 * Recorder taken from Koin, files, SharedPreferences, the sound shadow, toasts and logs. The view
 * getters look each page up again on every use, because a page's view can be rebuilt. Pads and
 * editor steps are found by row and column in their grids, and drawableOf gives the resource a
 * background was inflated from.
 */
package pl.elmenex.bit

import android.Manifest
import android.content.Intent
import android.content.Intent.ACTION_OPEN_DOCUMENT
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pl.elmenex.bit.editor.EditorFragment
import pl.elmenex.bit.editor2.KeyboardFragment
import pl.elmenex.bit.keyboard.keyboardscreen.GetMidiDialog
import pl.elmenex.bit.mainActivity.fileloader.PickerWithPlayActivity
import pl.elmenex.bit.mainActivity.ratedialog.RateMeDialogFragment
import pl.elmenex.bit.recorder.NoteDivision
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.settings.settingsscreen.GetTempoDialog
import pl.elmenex.bit.settings.settingsscreen.SettingsFragment
import pl.elmenex.bit.util.FileStore
import timber.log.Timber
import java.io.File

class FeaturesTest : AppTest() {
    private val keys get() = screen<KeyboardFragment>()
    private val editor get() = screen<EditorFragment>()
    private val settings get() = screen<SettingsFragment>()
    /**
     * Pads sit four to a row: pad 5 is row 1, column 1.
     */
    private fun pad(i: Int) = (keys.findViewById<ViewGroup>(R.id.buttons_table).getChildAt(i / 4) as ViewGroup).getChildAt(i % 4) as Button
    private fun <T : View> View.at(id: Int): T = findViewById(id)
    private fun drawableOf(v: View) = shadowOf(v.background).createdFromResId
    /**
     * Steps sit eight to a row: step 13 is row 1, column 5.
     */
    private fun step(i: Int) = (editor.at<ViewGroup>(R.id.editor_buttons).getChildAt(i / 8) as ViewGroup).getChildAt(i % 8) as ViewGroup
    /**
     * Counts the visible ones among the 64 step slots.
     */
    private fun visibleSteps() = (0 until 64).count { step(it).visibility == View.VISIBLE }
    private fun tabs() = activity.findViewById<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun startShowsThreeTabsOnAPhone() {
        launch()
        assertEquals(listOf("KEYS", "EDITOR", "SETTINGS"), tabs())
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun startShowsTwoTabsOnATablet() {
        launch()
        assertEquals(listOf("KEYS", "EDITOR"), tabs())
        page(1)
        // Under the tablet qualifiers the editor shows 4 steps, where a phone shows 16.
        assertEquals(4, visibleSteps())
    }

    @Test
    fun padPlaysItsBundledSound() {
        launch()
        // Pad 1 plays only rooster. Releasing it stops the stream, so stopped must hold soundId +
        // 100 once and never the sound ID itself.
        touch(pad(1), ACTION_DOWN)
        touch(pad(1), ACTION_UP)
        assertTrue(sounds.wasResourcePlayed(R.raw.rooster))
        assertFalse(sounds.wasResourcePlayed(R.raw.cat))
        assertEquals(listOf(sounds.getResourcePlaybacks(R.raw.rooster)[0].soundId + 100), sounds.stopped)
    }

    @Test
    fun recordThenPlayBack() {
        launch()
        val rec = keys.at<ToggleButton>(R.id.button_rec)
        val play = keys.at<ToggleButton>(R.id.play_button)
        click(rec)
        // While recording, play stays disabled.
        assertTrue(rec.isEnabled && !play.isEnabled)
        touch(pad(0), ACTION_DOWN)
        // The recorder's tick thread sets the flag, so a flag in track 0 is polled for.
        assertTrue(waitFor { get<Sequencer>().getStepFlags(0).any { it } })
        click(rec)
        assertTrue(rec.isEnabled && play.isEnabled)
        // Cleared so the checks below see only what playback played.
        sounds.clearPlayed()
        click(play)
        assertTrue(!rec.isEnabled && play.isEnabled)
        // Playback must sound the recorded cat pad and both metronome clicks, accent and normal.
        assertTrue(waitFor { sounds.wasResourcePlayed(R.raw.cat) && sounds.wasResourcePlayed(R.raw.metro_accent) && sounds.wasResourcePlayed(R.raw.metro_normal) })
        click(play)
        // Stopping play gives rec back.
        assertTrue(rec.isEnabled)
    }

    @Test
    fun soundSetupLoadsOwnSampleAndResetBringsBundledBack() {
        launch()
        // Granted first, as the test expects the picker on the first pad touch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        page(2)
        click(settings.at(R.id.set_sound_button))
        assertEquals(View.VISIBLE, keys.at<View>(R.id.finish_button).visibility)
        // Set-sound mode shows the finish button and paints the pads green.
        assertEquals(R.drawable.pad_green_selector, drawableOf(pad(0)))
        touch(pad(0), ACTION_DOWN)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The started intent is a chooser, and the document picker for audio is its EXTRA_INTENT.
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("audio/*", picker.type)
        val sample = File(app.cacheDir, "clap.wav").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A 3-byte file is returned as the picked document.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))
        idle()
        val path = get<Sequencer>().paths[0]
        assertTrue(path.startsWith(File(app.filesDir, "samples").path))
        assertEquals(3L, File(path).length())
        // The sample is copied into files/samples, and its 3-byte length proves the copy; the path
        // is stored at index 0 of pathsData.
        assertEquals(path, FileStore(app).getStrings("pathsData")[0])
        // Yellow marks a pad with its own sample, and blue a pad after finishing.
        assertEquals(R.drawable.pad_yellow_selector, drawableOf(pad(0)))
        click(keys.at(R.id.finish_button))
        assertEquals(R.drawable.pad_blue_selector, drawableOf(pad(0)))
        assertEquals(View.VISIBLE, keys.at<View>(R.id.rec_buttons).visibility)
        touch(pad(0), ACTION_DOWN)
        // The pad now plays from the copied file.
        assertTrue(sounds.wasPathPlayed(path))
        click(settings.at(R.id.resetSoundsButton))
        assertEquals("RESOURCE", FileStore(app).getStrings("pathsData")[0])
        // Reset stores RESOURCE for pad 0 and restores its MIDI note, 81.
        assertEquals(81, get<Sequencer>().midiAt(0))
    }

    @Test
    fun midiSetupAssignsThePlayedNoteToAPad() {
        launch()
        plugMidiKeyboard()
        page(2)
        val midiButton = settings.at<View>(R.id.button_midi_container)
        // The keyboard is plugged before settings opens, and settings then shows the MIDI button.
        assertEquals(View.VISIBLE, midiButton.visibility)
        click(midiButton)
        // Pad 0's default label.
        assertEquals("A5", pad(0).text)
        touch(pad(0), ACTION_DOWN)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("GetMidiDialog") is GetMidiDialog)
        // The note comes after a pause and resume, so the dialog must keep listening across them.
        leaveAndReturn()
        sendMidi(0x9, 50, 90)
        // A note-on for note 50 relabels pad 0 as D3, stores 50 at index 0 of midiData and
        // dismisses the dialog.
        assertTrue(waitFor { pad(0).text == "D3" })
        assertEquals(50, FileStore(app).getInts("midiData")[0])
        assertNull(activity.supportFragmentManager.findFragmentByTag("GetMidiDialog"))
    }

    @Test
    fun usbMidiKeyboardPlaysPadsUntilUnplugged() {
        launch()
        plugMidiKeyboard()
        sendMidi(0x9, 60, 100)
        // Note 60 plays the kick2 pad; the note-off follows at velocity 0.
        assertTrue(waitFor { sounds.wasResourcePlayed(R.raw.kick2) })
        sendMidi(0x8, 60, 0)
        page(2)
        assertEquals(View.VISIBLE, settings.at<View>(R.id.button_midi_container).visibility)
        // Unplugging hides the MIDI button again.
        app.sendBroadcast(Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED))
        idle()
        assertEquals(View.GONE, settings.at<View>(R.id.button_midi_container).visibility)
    }

    @Test
    fun stepEditorEditsTracksAndPlays() {
        launch()
        page(1)
        val label = editor.at<TextView>(R.id.trackLabel)
        assertEquals(16, visibleSteps())
        click(editor.at(R.id.nextTrackButton))
        assertEquals("Track 2", label.text)
        assertTrue(sounds.wasResourcePlayed(R.raw.rooster))
        click(editor.at(R.id.previousTrackButton))
        click(editor.at(R.id.previousTrackButton))
        // Going back twice from track 2 wraps around: 2, 1, 16.
        assertEquals("Track 16", label.text)
        click(step(3).findViewWithTag("editor_button"))
        // Track 16 is index 15; the tapped step 3 turns on and turns yellow.
        assertTrue(get<Sequencer>().getStepFlags(15)[3])
        assertEquals(R.drawable.pad_yellow_selector, drawableOf(step(3).findViewWithTag("editor_button")))
        click(editor.at(R.id.clear_track_button))
        // Clearing the track, and later resetting all, both turn the step off.
        assertFalse(get<Sequencer>().getStepFlags(15)[3])
        click(step(5).findViewWithTag("editor_button"))
        click(editor.at(R.id.reset_all_button))
        assertFalse(get<Sequencer>().getStepFlags(15)[5])
        val accent = ContextCompat.getColor(app, R.color.colorAccent)
        click(editor.at(R.id.play_button))
        // During playback one of the first 16 indicators takes the accent colour; the tick thread
        // drives it, hence waitFor.
        assertTrue(waitFor { (0 until 16).any { (step(it).findViewWithTag<View>("editor_indicator").background as ColorDrawable).color == accent } })
        click(editor.at(R.id.play_button))
        assertFalse(editor.at<ToggleButton>(R.id.play_button).isChecked)
        assertEquals(16, visibleSteps())
        // a page whose view is destroyed and built again, as the pager does beyond its limit
        val fragment = activity.supportFragmentManager.fragments.first { it is EditorFragment }
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
        // The rebuilt view must show the same 16 steps.
        assertEquals(16, visibleSteps())
    }

    @Test
    fun saveWritesARhythmFile() {
        launch()
        page(1)
        click(editor.at(R.id.save_button))
        val dialog = activity.supportFragmentManager.findFragmentByTag("SaveDialog")!!.requireView()
        // Save stays disabled while the name is empty.
        assertFalse(dialog.at<Button>(R.id.button).isEnabled)
        dialog.at<EditText>(R.id.editText).setText("beat")
        click(dialog.at(R.id.button))
        val json = File(app.filesDir, "beat.rhythm").readText()
        // Saved as <name>.rhythm in filesDir with the untouched settings: tempo 120, EIGHTH, 2
        // bars.
        assertTrue(json.contains("\"tempo\":120") && json.contains("\"quant\":\"EIGHTH\"") && json.contains("\"bars\":2"))
        assertEquals("Rhythm saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadRestoresARhythmFile() {
        launch()
        page(1)
        // 18 rows of four flags, with only the first flag of row 2 set.
        val steps = "[" + List(18) { if (it == 2) "[true,false,false,false]" else "[false,false,false,false]" }.joinToString(",") + "]"
        val file = File(app.filesDir, "slow.rhythm").apply { writeText("{\"tempo\":90,\"quant\":\"QUARTER\",\"bars\":1,\"data\":$steps}") }
        fun load(f: File) {
            click(editor.at(R.id.load_button))
            val started = shadowOf(activity).nextStartedActivityForResult
            // Load opens PickerWithPlayActivity for a result, which is answered with the file's
            // Uri.
            assertEquals(PickerWithPlayActivity::class.java.name, started.intent.component!!.className)
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            idle()
        }
        load(file)
        assertEquals("Rhythm loaded", ShadowToast.getTextOfLatestToast())
        val state = get<Sequencer>().getRecorderSettings()
        // Tempo, division, bars and the one set step all come back from the file.
        assertEquals(listOf(90, NoteDivision.QUARTER, 1, true), listOf(state.tempo, state.quant, state.bars, state.data[2][0]))
        // A name without .rhythm is refused with rhythm_load_error.
        load(File(app.filesDir, "clap.wav"))
        assertEquals(app.getString(R.string.rhythm_load_error), ShadowToast.getTextOfLatestToast())
        // Reset so that the next identical message cannot be this old toast.
        ShadowToast.reset()
        // A valid rhythm outside filesDir is refused the same way.
        load(File(app.cacheDir, "elsewhere.rhythm").apply { writeText(file.readText()) })
        assertEquals(app.getString(R.string.rhythm_load_error), ShadowToast.getTextOfLatestToast())
        // Truncated JSON fails at a later stage, with a different message.
        load(File(app.filesDir, "broken.rhythm").apply { writeText("{\"tempo\":") })
        assertEquals("Could not load rhythm file.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapAndDialogSetTheTempo() {
        launch()
        page(2)
        val text = settings.at<TextView>(R.id.tempo_text_view)
        // Taps 500 ms apart equal 120 BPM at 60000 ms per minute; the clicks' own time lengthens
        // the gap, hence the range down to 80.
        click(settings.at(R.id.tempo_button))
        Thread.sleep(500)
        click(settings.at(R.id.tempo_button))
        val bpm = get<Sequencer>().getRecorderSettings().tempo
        assertTrue("$bpm", bpm in 80..120)
        assertEquals("Tempo: $bpm BPM", text.text)
        click(settings.at(R.id.set_tempo_button))
        val dialog = activity.supportFragmentManager.findFragmentByTag("GetTempoDialog") as GetTempoDialog
        // Releasing the untouched seek bar keeps the tapped tempo.
        dialog.onStopTrackingTouch(dialog.requireView().at(R.id.seekBar))
        idle()
        assertEquals(bpm, get<Sequencer>().getRecorderSettings().tempo)
        click(settings.at(R.id.set_tempo_button))
        val again = activity.supportFragmentManager.findFragmentByTag("GetTempoDialog") as GetTempoDialog
        val bar = again.requireView().at<SeekBar>(R.id.seekBar)
        // Progress 99 gives 100 BPM.
        bar.progress = 99
        again.onStopTrackingTouch(bar)
        idle()
        assertEquals("Tempo: 100 BPM", text.text)
        assertEquals(100, get<Sequencer>().getRecorderSettings().tempo)
    }

    @Test
    fun quantizationBarsAndMetronomeAreSingleChoices() {
        launch()
        page(2)
        // Returns the ids whose toggle is checked, to show that each group keeps a single choice.
        fun checked(vararg ids: Int) = ids.filter { settings.at<ToggleButton>(it).isChecked }
        click(settings.at(R.id.button_quant_1_16))
        click(settings.at(R.id.button_bars_3))
        click(settings.at(R.id.metronome_off))
        assertEquals(listOf(R.id.button_quant_1_16), checked(R.id.button_quant_1_4, R.id.button_quant_1_8, R.id.button_quant_1_16))
        assertEquals(listOf(R.id.button_bars_3), checked(R.id.button_bars_1, R.id.button_bars_2, R.id.button_bars_3, R.id.button_bars_4))
        assertEquals(listOf(R.id.metronome_off), checked(R.id.metronome_on, R.id.metronome_off))
        val state = get<Sequencer>().getRecorderSettings()
        assertEquals(NoteDivision.SIXTEENTH to 3, state.quant to state.bars)
        // The choices reach the Sequencer and the Recorder's metronome.
        assertFalse(get<Recorder>().metronomeEnabled)
    }

    @Test
    fun rateMePromptFromTheSecondStart() {
        fun prompt() = activity.supportFragmentManager.findFragmentByTag("RateMeDialogFragment")
        launch()
        assertNull(prompt())
        // Launches within one test share app state: there is no prompt at first, one on the second
        // and third launches, and none after rating.
        launch()
        click(prompt()!!.requireView().at(R.id.later_button))
        assertNull(prompt())
        launch()
        click(prompt()!!.requireView().at(R.id.rate_button))
        // Rating opens the store page of this package.
        assertEquals(Uri.parse("market://details?id=pl.elmenex.bit"), shadowOf(activity).nextStartedActivity.data)
        launch()
        assertNull(prompt())
        // Both choices are logged as analytics events under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.containsAll(listOf("event: RATE_ME_LATER", "event: RATE_ME_RATE")))
    }

    @Test
    fun adsAndBuyButtonUntilPurchased() {
        launch()
        // The show count is read first, so only this test's shows are compared.
        val shows = InterstitialAd.getShowCount()
        assertEquals(View.VISIBLE, keys.at<View>(R.id.adView).visibility)
        page(2)
        // Opening settings shows one interstitial.
        assertEquals(shows + 1, InterstitialAd.getShowCount())
        click(settings.at(R.id.buyAppButton))
        // A click alone does not hide the buy button; the purchase arrives through
        // recordPurchaseForTest.
        assertEquals(View.VISIBLE, settings.at<View>(R.id.buyAppButton).visibility)
        val purchase = Purchase("one_time_buy", Purchase.PurchaseState.PURCHASED, "token")
        BillingClient.recordPurchaseForTest(purchase)
        idle()
        // The purchase hides the ads and the buy button and is acknowledged.
        assertEquals(View.GONE, keys.at<View>(R.id.adView).visibility)
        assertEquals(View.GONE, settings.at<View>(R.id.buyAppButton).visibility)
        assertTrue(purchase.isAcknowledged)
        page(0)
        page(2)
        // Returning to settings after buying shows no further interstitial.
        assertEquals(shows + 1, InterstitialAd.getShowCount())
    }

    @Test
    fun screensAndErrorsAreReported() {
        launch()
        page(1)
        click(editor.at(R.id.save_button))
        // Opening the save dialog logs its screen_view.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("screen_view: SAVE_DIALOG") })
        val error = IllegalStateException("boom")
        // Timber.e must reach CrashlyticsTree, which logs the same throwable object under
        // Crashlytics.
        Timber.e(error)
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable === error })
    }
}
