/*
 * Robolectric tests of EditorViewModel wired to a real Sequencer, EventBus, FileImporter and
 * billing repository, checking which ScreenEvents reach the observer and what the sequencer ends
 * up holding. setUp makes IO-scheduler work run on the calling thread and collects every
 * ScreenEvent into seen. Tests then drain the main looper with idle(), so posted work is done
 * before asserting. tearDown resets the Rx plugins, clears recorded purchases and stops Koin, so
 * nothing carries into the next test.
 */
package pl.elmenex.bit.editor2

import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import com.android.billingclient.api.BillingClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elmenex.bit.R
import pl.elmenex.bit.billing.BillingClientConnector
import pl.elmenex.bit.billing.DefaultBillingClientFactory
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.billing.Wrapper
import pl.elmenex.bit.midi.NoteOnEvent
import pl.elmenex.bit.recorder.EventBus
import pl.elmenex.bit.recorder.FileDb
import pl.elmenex.bit.recorder.DeviceEvent.OnMidiCommand
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.SoundPlayer
import pl.elmenex.bit.util.FileStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Kept in a field so midiNoteOnPlaysMappedPad can ask the pool's Robolectric shadow which
     * sounds were played.
     */
    private val pool = SoundPool(10, 3, 0)
    private val seq = Sequencer(SoundPlayer(ctx, pool, 1f), Recorder(), FileDb(FileStore(ctx)))
    private val bus = EventBus()
    private val vm = EditorViewModel(seq, bus, FileImporter(ctx),
        RxBillingRepository(Wrapper(BillingClientConnector(ctx, DefaultBillingClientFactory))))
    private val seen = ArrayList<ScreenEvent>()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // Trampoline runs Schedulers.io() work synchronously on the caller, so blockingAwait and
        // idle() see its effects without waiting on other threads.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        vm.uiEventLiveData.observeForever { seen.add(it) }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        BillingClient.resetForTest()
        stopKoin()
    }

    @Test
    fun loadSampleTakesWavOnly() {
        vm.enterEditMode()
        vm.onTrackSelected(2)
        seen.clear()
        // An .mp3 path must be refused with the supported-types toast, and track 2 must keep its
        // RESOURCE default.
        vm.loadSample("/s/a.mp3").blockingAwait()
        idle()
        assertEquals(listOf(ScreenEvent.ShowToast(R.string.supported_types_error)), seen)
        assertEquals("RESOURCE", seq.paths[2])
        // The mixed-case .WaV extension must still be accepted, so the extension check ignores
        // case; seen staying at one event shows the accepted load emitted nothing new.
        vm.loadSample("/s/b.WaV").blockingAwait()
        idle()
        assertEquals("/s/b.WaV", seq.paths[2])
        assertEquals(1, seen.size)
    }

    @Test
    fun assignMidiTrackWithoutNote() {
        // Both null and -1 count as no note, and each call must emit HideProgress followed by the
        // MIDI error toast.
        vm.assignMidiTrack(null)
        vm.assignMidiTrack(-1)
        val once = listOf(ScreenEvent.HideProgress, ScreenEvent.ShowToast(R.string.midi_error))
        assertEquals(once + once, seen)
    }

    @Test
    fun midiNoteOnPlaysMappedPad() {
        vm.start()
        idle()
        // In FileDbTest's default mapping note 60 sits at index 12 and 61 appears nowhere, so 61
        // must play no raw sound at all, checked across every R.raw field, while 60 must play
        // kick2.
        bus.post(OnMidiCommand(NoteOnEvent(0, 0x90, 61, 100)))
        assertTrue(R.raw::class.java.fields.none { shadowOf(pool).wasResourcePlayed(it.getInt(null)) })
        bus.post(OnMidiCommand(NoteOnEvent(0, 0x90, 60, 100)))
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.kick2))
    }

    @Test
    fun failedLoadsHideProgress() {
        // Stores an unparseable paths value in the preferences the test expects FileStore to use,
        // so loading saved paths fails; HideProgress must still be the last event.
        ctx.getSharedPreferences("pl.elmenex.bit.FileStore", 0).edit().putString(FileDb.pathsKey, "[").commit()
        vm.start()
        idle()
        assertEquals(ScreenEvent.HideProgress, seen.last())
        // Importing a file that does not exist must likewise end with HideProgress.
        vm.importAndLoad(Uri.fromFile(File(ctx.cacheDir, "missing.wav")))
        idle()
        assertEquals(ScreenEvent.HideProgress, seen.last())
    }

    @Test
    fun editModeEventsAllReachObserver() {
        seq.setPath(5, "/x.wav")
        vm.enterEditMode()
        idle()
        // Expects exactly 16 SetButtonEdit events, one per pad in order, true only for pad 5,
        // whose path was set, and then a single ButtonsUpdated, with none dropped on the way to
        // the observer.
        assertEquals(List(16) { ScreenEvent.SetButtonEdit(it, it == 5) } + ScreenEvent.ButtonsUpdated, seen)
    }
}
