/*
 * Robolectric tests of RhythmEditorPresenter over a real Sequencer, checking the EditorEvents it
 * emits for track wrapping, for loading bad or saved rhythm text and for file-name validation.
 * Every event lands in seen through an observer registered at construction, so tests read
 * emissions straight from the list. savedRhythmLoadsBack saves with one presenter and loads the
 * produced text into a second Sequencer, checking that settings and steps survive the round trip.
 */
package pl.elmenex.bit.editor

import android.media.SoundPool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elmenex.bit.recorder.FileDb
import pl.elmenex.bit.recorder.NoteDivision
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.SoundPlayer
import pl.elmenex.bit.util.FileStore

@RunWith(RobolectricTestRunner::class)
class RhythmEditorPresenterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun seq() = Sequencer(SoundPlayer(ctx, SoundPool(10, 3, 0), 1f), Recorder(), FileDb(FileStore(ctx)))
    private val model = seq()
    private val p = RhythmEditorPresenter(model)
    /**
     * observeForever needs no lifecycle owner, so events are collected without an activity; JUnit
     * builds a new instance, and so a new list, for every test.
     */
    private val seen = ArrayList<EditorEvent>().also { l -> p.getEvents().observeForever { l.add(it) } }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun trackWrapsBothWays() {
        // The presenter is expected to step back from its start track to 15 and then forward to 0,
        // which means wrapping at both ends of 16 tracks.
        p.previousTrack()
        assertTrue(EditorEvent.SetCurrentTrack(15) in seen)
        seen.clear()
        p.nextTrack()
        assertTrue(EditorEvent.SetCurrentTrack(0) in seen)
    }

    @Test
    fun loadRhythmBadInput() {
        model.setTempo(90)
        // Empty text must leave the tempo at 90 and emit nothing, while truncated JSON must emit
        // exactly one ShowLoadErrorToast.
        p.loadRhythm("")
        assertEquals(90, model.getRecorderSettings().tempo)
        assertTrue(seen.isEmpty())
        p.loadRhythm("{\"tempo\": [")
        assertEquals(listOf(EditorEvent.ShowLoadErrorToast), seen)
    }

    @Test
    fun savedRhythmLoadsBack() {
        model.setTempo(90)
        model.setQuantization(NoteDivision.EIGHTH)
        model.setBars(2)
        // With EIGHTH over 2 bars a track has 16 steps, so after loading, track 1 must be 16 flags
        // with only index 11 set.
        model.toggleFlag(1, 11)
        p.saveFile("beat")
        val save = seen.last() as EditorEvent.SaveToFile
        assertEquals("beat.rhythm", save.filename)
        val other = seq()
        val p2 = RhythmEditorPresenter(other)
        p2.loadRhythm(save.fileContent)
        val s = other.getRecorderSettings()
        assertEquals(listOf(90, NoteDivision.EIGHTH, 2), listOf(s.tempo, s.quant, s.bars))
        assertEquals((0 until 16).map { it == 11 }, other.getStepFlags(1).toList())
        // LiveData's value holds the latest emission, so ShowLoadedToast must be the last event of
        // the load.
        assertEquals(EditorEvent.ShowLoadedToast, p2.getEvents().value)
    }

    @Test
    fun validateFileName() {
        assertEquals(listOf(false, true, false), listOf(null, "x.rhythm", "x.wav").map { p.validateFileName(it) })
    }
}
