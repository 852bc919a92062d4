/*
 * Timing and grid tests for Recorder, run in real time. Events go into a CopyOnWriteArrayList, so
 * the test thread can poll it while events are still being added. runFor plays until enough
 * CountChanged steps arrive or two seconds pass, then stops and waits for late events. stepMs
 * measures the mean gap between steps to check tempo and quantization, with bounds wide enough for
 * scheduling jitter. Other tests check where metronome clicks fall, that recorded notes land on
 * the following step, and that changing quantization or bars rebuilds the grid.
 */
package pl.elmenex.bit.recorder

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.elmenex.bit.recorder.NoteDivision.EIGHTH
import pl.elmenex.bit.recorder.NoteDivision.SIXTEENTH
import pl.elmenex.bit.recorder.Recorder.RecorderEvent
import java.util.concurrent.CopyOnWriteArrayList

class RecorderTest {
    private val r = Recorder()
    private val log = CopyOnWriteArrayList<RecorderEvent>()
    init { r.events.subscribe { log.add(it) } }

    @After
    fun tearDown() = r.stop()

    private fun counts() = log.filterIsInstance<RecorderEvent.CountChanged>().size

    private fun runFor(ticks: Int) {
        log.clear()
        r.play()
        val end = System.currentTimeMillis() + 2000
        while (counts() < ticks && System.currentTimeMillis() < end) Thread.sleep(2)
        r.stop()
        // Lets events already in flight after stop arrive before the caller inspects log.
        Thread.sleep(150)
    }

    // mean ms between steps over 8 steps
    private fun stepMs(): Long {
        val times = ArrayList<Long>()
        r.events.subscribe { if (it is RecorderEvent.CountChanged) times.add(System.nanoTime()) }.also {
            runFor(9)
            it.dispose()
        }
        // Nine timestamps span eight gaps, and dividing nanoseconds by 8,000,000 gives the mean in
        // whole milliseconds; for example, 800 ms over 8 gaps gives 100.
        return (times[8] - times[0]) / 8_000_000
    }

    @Test
    fun tickDelay() {
        r.tempo = 600
        // 600 BPM is 100 ms per beat, and the default grid has one step per quarter, so about 100
        // ms. SIXTEENTH cuts that to 25 ms, and 300 BPM doubles it to 50.
        assertTrue(stepMs() in 90..130)
        r.setQuantization(SIXTEENTH)
        assertTrue(stepMs() in 22..40)
        r.tempo = 300
        assertTrue(stepMs() in 45..70)
    }

    @Test
    fun restoreSetsTickDelay() {
        r.tempo = 600
        // restore must recompute the delay from 300 BPM and SIXTEENTH, about 50 ms, rather than
        // keep the 100 ms left from 600 BPM.
        r.restore(RecorderState(300, SIXTEENTH, 1, Array(18) { BooleanArray(16) }))
        assertTrue(stepMs() in 45..70)
    }

    @Test
    fun playRightAfterStopRunsOneLoop() {
        r.tempo = 600
        // Playing again inside stepMs right after this stop must still give about 100 ms steps; a
        // second loop running alongside would crowd the steps together.
        r.play()
        Thread.sleep(20)
        r.stop()
        assertTrue(stepMs() in 90..130)
    }

    @Test
    fun metronomeOnQuartersAccentOnBarStart() {
        r.setQuantization(SIXTEENTH)
        r.setBars(2)
        r.tempo = 600
        runFor(32)
        var step = -1
        val clicks = log.mapNotNull {
            if (it is RecorderEvent.CountChanged) step = it.count
            (it as? RecorderEvent.MetronomeChanged)?.let { m -> "$step${if (m.isAccent) "!" else ""}" }
        }
        // SIXTEENTH over 2 bars gives 32 steps: clicks fall every 4 steps, one per quarter, with
        // accents at 0 and 16, the start of each bar.
        assertEquals("0! 4 8 12 16! 20 24 28", clicks.take(8).joinToString(" "))
        r.metronomeEnabled = false
        runFor(8)
        assertTrue(log.none { it is RecorderEvent.MetronomeChanged })
    }

    @Test
    fun recordedNoteLandsOnNextStep() {
        r.tempo = 200
        r.record()
        // At 200 BPM a step lasts 300 ms, so 50 ms after step 0 is still inside it; the note must
        // land on step 1 and must not be played back as TrackPlayed.
        while (counts() < 1) Thread.sleep(2)
        Thread.sleep(50)
        r.recordNote(3)
        val end = System.currentTimeMillis() + 2000
        while (!r.getTrack(3)[1] && System.currentTimeMillis() < end) Thread.sleep(2)
        r.stop()
        assertEquals(listOf(false, true, false, false), r.getTrack(3).toList())
        assertTrue(log.none { it == RecorderEvent.TrackPlayed(3) })
        // 350 ms outlasts one 300 ms step; after that, plain play must ignore recordNote, leaving
        // track 4 empty.
        Thread.sleep(350)
        r.play()
        r.recordNote(4)
        Thread.sleep(50)
        r.stop()
        assertTrue(r.getTrack(4).none { it })
    }

    @Test
    fun clearTrack() {
        r.setBars(2)
        r.getTrack(2).fill(true)
        r.getTrack(3)[7] = true
        r.clearTrack(2)
        assertTrue(r.getTrack(2).none { it })
        assertTrue(r.getTrack(3)[7])
    }

    @Test
    fun gridRebuilt() {
        r.getTrack(1)[2] = true
        // EIGHTH gives 8 steps and 3 bars then gives 24. Each change rebuilds every track empty,
        // including the last of the 18 tracks, and snapshot reports the new size.
        r.setQuantization(EIGHTH)
        assertEquals(8, r.getTrack(1).size)
        r.getTrack(1)[2] = true
        r.setBars(3)
        assertEquals(24, r.getTrack(17).size)
        assertTrue(r.getTrack(1).none { it })
        assertEquals(24, r.snapshot().data[1].size)
    }
}
