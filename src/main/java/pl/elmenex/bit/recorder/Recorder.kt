/*
 * Runs a step sequencer on its own thread: a grid of 18 tracks by quant.part × bars steps is
 * played one step per tick, and while recording, notes passed to recordNote are queued and written
 * into the grid on a later tick. Each tick publishes the step count, metronome beats and the
 * tracks set at that step on a BehaviorSubject, which also carries transport state changes. Tempo
 * and quantization together set the tick delay, and changing bars or quantization stops playback
 * and replaces the grid with an empty one. snapshot and restore move tempo, quantization, bars and
 * grid in and out of a RecorderState.
 */
package pl.elmenex.bit.recorder

import io.reactivex.subjects.BehaviorSubject
import pl.elmenex.bit.recorder.NoteDivision.QUARTER

class Recorder {

    sealed class RecorderEvent {
        data class CountChanged(val count: Int): RecorderEvent()
        data class StateChanged(val state: TransportState): RecorderEvent()
        data class MetronomeChanged(val isAccent: Boolean): RecorderEvent()
        data class TrackPlayed(val track: Int): RecorderEvent()
        object Reset: RecorderEvent()
    }


    /**
     * A BehaviorSubject replays the latest event to each new subscriber; ticks emit from the loop
     * thread, and state changes from the caller's thread.
     */
    val events = BehaviorSubject.create<RecorderEvent>()

    var state: TransportState = TransportState.STOPPED
        private set

    private var tempoValue = 0
    private var position = 0
    private var tickDelayMs = 0
    private var quant = QUARTER
    private var bars = 1
    private var grid = arrayOf<BooleanArray>()
    /**
     * Pairs of track index and step, waiting for the tick thread to write them.
     */
    private val pendingNotes = ArrayList<Pair<Int, Int>>()
    /**
     * Only the loop running on this thread keeps ticking; any other loop exits.
     */
    private var thread: Thread? = null


    var metronomeEnabled = true

    var tempo: Int
        get() = tempoValue
        set(value) {
            // Tempo 0 gives a delay of 0, so the loop ticks without sleeping; e.g. tempo 120 with
            // a part of 16 gives 240000 / 1920 = 125 ms per step, with integer division.
            tempoValue = value
            // a whole note lasts 240000 / tempo ms and is split into quant.part steps
            tickDelayMs = if (value != 0) 240000 / (value * quant.part) else 0
        }

    init {
        // Set through the setter before the grid is sized; both rely on quant, which is already
        // initialised above.
        tempo = 120
        allocateGrid()
    }

    /**
     * Replaces the grid with an empty one of the current size, leaving the transport state as it
     * is.
     */
    fun reset() {
        allocateGrid()
    }

    /**
     * Each call starts a new loop thread from step 0; a previous loop sees that it has been
     * replaced and exits.
     */
    fun play() {
        state = TransportState.PLAY
        startThread()
    }

    fun record() {
        state = TransportState.REC
        startThread()
    }

    /**
     * The loop sees STOPPED at its next check, after any sleep in progress, and ends.
     */
    fun stop() {
        setStopped()
        events.onNext(RecorderEvent.StateChanged(state))
    }

    /**
     * Stops first, then sizes the new grid to the new bar count, discarding every recorded note.
     */
    fun setBars(barCount: Int) {
        bars = barCount
        stop()
        allocateGrid()
    }

    fun setQuantization(quant: NoteDivision) {
        this.quant = quant
        stop()
        // Reassigning tempo reruns its setter, so the tick delay uses the new part.
        tempo = tempo
        allocateGrid()
    }

    /**
     * The state holds the same grid array, not a copy, so recording into this grid also changes
     * the snapshot's data.
     */
    fun snapshot(): RecorderState =
            RecorderState(tempo, quant, bars, grid)

    /**
     * Neither stops playback nor checks that data has 18 rows of quant.part × bars steps, which
     * tick and clearTrack assume when indexing.
     */
    fun restore(state: RecorderState) {
        quant = state.quant
        // Through the setter, so the tick delay follows the restored tempo and quantization.
        tempo = state.tempo
        bars = state.bars
        grid = state.data
    }

    /**
     * The note is stored at the step the next tick will play. The pad's thread adds notes while
     * the tick thread applies them, so both hold the lock.
     */
    @Synchronized
    fun recordNote(i: Int) {
        if (state == TransportState.REC) {
            pendingNotes.add(Pair(i, position))
        }
    }

    /**
     * i must be 0 to 17; the returned array is the live grid row.
     */
    fun getTrack(i: Int): BooleanArray = grid[i]

    /**
     * Clears every step of row i, using the current quant and bar count.
     */
    fun clearTrack(i: Int) {
        for (j in 0 until quant.part * bars) {
            grid[i][j] = false
        }
    }



    private fun emitMetronome(b: Boolean) { events.onNext(RecorderEvent.MetronomeChanged(b)) }

    private fun emitCount(i: Int) { events.onNext(RecorderEvent.CountChanged(i)) }

    /**
     * Emits TrackPlayed for each row that has step i set, in row order.
     */
    private fun emitTracks(i: Int) {
        var j = 0
        for (zs in grid) {
            if (zs[i]) {
                events.onNext(RecorderEvent.TrackPlayed(j))
            }
            j++
        }
    }

    private fun tickMetronome(i: Int) {
        if (!metronomeEnabled) return
        // Clicks on each quarter-note step, with the accent at the first step of each bar, where
        // ticks resets to 0; e.g. with a part of 16 and QUARTER.part of 4, steps 0, 4, 8 and 12
        // click and step 0 is accented.
        if (i % (quant.part / QUARTER.part) == 0) emitMetronome(i == 0)
    }

    /**
     * Uses the same lock as recordNote, so no note is added while the list is drained.
     */
    @Synchronized
    private fun applyPendingNotes() {
        for (j in pendingNotes) {
            // Written after emitTracks has run for this step, so a note taken at the step about to
            // play first sounds on the next pass through the loop.
            grid[j.first][j.second] = true
        }
        pendingNotes.clear()
    }


    private fun allocateGrid(): Array<BooleanArray> {
        // Eighteen rows, each quant.part × bars steps; e.g. a part of 16 with 2 bars gives 32
        // steps.
        grid = Array(18) { BooleanArray(quant.part * bars) }
        return grid
    }

    private fun setStopped() {
        state = TransportState.STOPPED
    }

    private fun startThread() {
        // Publishes the new state and rewinds to step 0 before the new thread runs.
        events.onNext(RecorderEvent.StateChanged(state))
        position = 0
        thread = Thread {
            tickLoop()
        }
        thread?.start()
    }

    private fun tickLoop() {
        // A single-element array lets tick advance the counter in place; it counts steps within
        // one bar.
        val ticks = arrayOf(0)
        // A loop whose thread was replaced by a later start ends, so only one loop ticks.
        while (state != TransportState.STOPPED && thread === Thread.currentThread()) {
            val start = System.currentTimeMillis()
            tick(ticks)
            // The time the tick took is subtracted so steps stay tickDelayMs apart; a tick longer
            // than the delay means no sleep.
            val sleepTime = tickDelayMs - (System.currentTimeMillis() - start)
            if (sleepTime > 0) Thread.sleep(sleepTime)
        }
    }

    private fun tick(ticks: Array<Int>) {
        emitCount(position)
        tickMetronome(ticks[0])
        emitTracks(position)
        applyPendingNotes()
        position += 1
        ticks[0]++
        if (ticks[0] == quant.part) ticks[0] = 0
        // Wraps to step 0 after the last step of the last bar.
        if (position == quant.part * bars) position = 0
    }
}
