/*
 * Fronts a SoundPlayer, a Recorder and the FileDb cache for callers. On construction it subscribes
 * to recorder events: it re-emits state and count changes on its own BehaviorSubject, and it turns
 * metronome ticks and played tracks straight into sounds. Pad MIDI codes and sample paths are read
 * and edited in db.cache in place. saveDb persists that cache and then runs loadDb, which pushes
 * every stored path back through setPath to reload the player.
 */
package pl.elmenex.bit.recorder

import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import pl.elmenex.bit.recorder.Recorder.RecorderEvent

class Sequencer(
    private val player: SoundPlayer,
    private val recorder: Recorder,
    private val db: FileDb
) {
    val events = BehaviorSubject.create<RecorderEvent>()

    init {
        // Bridge recorder events into the sequencer stream and let it drive audio directly.
        recorder.events.subscribeBy(
            onNext = { event ->
                when (event) {
                    is RecorderEvent.StateChanged -> events.onNext(event)
                    is RecorderEvent.CountChanged -> events.onNext(event)
                    is RecorderEvent.MetronomeChanged -> playMetronome(event.isAccent)
                    is RecorderEvent.TrackPlayed -> triggerSound(event.track)
                    // Recorder resets are dropped here; Reset reaches listeners only from setBars
                    // and setQuantization.
                    RecorderEvent.Reset -> Unit
                }
            }
        )
    }

    fun getRecorderSettings(): RecorderState = recorder.snapshot()

    fun midiAt(slot: Int): Int {
        val midi = db.cache.midi
        // Slots outside the array yield 0 rather than throwing; with the defaults, slot 0 gives 81
        // and slot 20 gives 0.
        val idx = midi.indices.find { slot == it } ?: return 0
        return midi[idx]
    }

    val midi: Array<Int> get() = db.cache.midi

    val paths: Array<String> get() = db.cache.paths

    fun isPathSet(padIndex: Int): Boolean = db.cache.paths[padIndex] != "RESOURCE"

    val tempo: Int get() = recorder.tempo

    val recorderState: TransportState get() = recorder.state

    fun triggerSound(padIndex: Int) {
        player.playSound(padIndex)
        // Also runs for each TrackPlayed event, so replayed notes go through recordNote as well.
        recorder.recordNote(padIndex)
    }

    fun setBars(bars: Int) {
        recorder.setBars(bars)
        events.onNext(RecorderEvent.Reset)
    }

    fun setTempo(tempo: Int) { recorder.tempo = tempo }

    fun saveDb(): Completable {
        return db.saveDatabase(FileDb.DBModel(paths, midi))
                .andThen(loadDb())
    }

    fun loadDb(): Completable {
        return db.loadDatabase().flatMapCompletable { result: FileDb.DBModel ->
            Completable.fromCallable {
                // doOnSuccess has already made result the cache, so the midi loop writes values
                // onto themselves, while the paths loop reloads every pad's sound.
                result.midi.forEachIndexed { index, midiCode ->
                    db.cache.midi[index] = midiCode
                }
                result.paths.forEachIndexed { index, path ->
                    setPath(index, path)
                }
            }
        }
    }

    fun stopSample(padIndex: Int) = player.stopSound(padIndex)

    fun resetDb() = db.resetCache()

    fun record() = recorder.record()

    fun play() = recorder.play()

    fun stop() = recorder.stop()

    fun playMetronome(accent: Boolean) {
        // Slots 16 and 17 hold the metronome click and accent samples.
        if (accent) player.playSound(17) else player.playSound(16)
    }

    fun setMetronomeEnabled(enabled: Boolean) {
        recorder.metronomeEnabled = enabled
    }

    fun getStepFlags(padIndex: Int): BooleanArray = recorder.getTrack(padIndex)

    fun indexOfMidi(value: Int): Int? {
        val midi = db.cache.midi
        // The first match wins; the default code 0 sits at slots 16 and 17, so 0 maps to 16.
        midi.forEachIndexed { index, mc -> if (mc == value) return index }
        return null
    }

    fun toggleFlag(trackIndex: Int, stepIndex: Int): Boolean {
        val next = !recorder.getTrack(trackIndex)[stepIndex]
        recorder.getTrack(trackIndex)[stepIndex] = next
        return next
    }

    fun setMidiAndSave(index: Int, newKey: Int): Completable =
            Completable.fromAction { db.cache.midi[index] = newKey }.andThen(saveDb())

    fun setPath(padIndex: Int, path: String) {
        // Unload existing sounds and load new one
        db.cache.paths[padIndex] = path
        player.loadSound(padIndex, path)
    }

    fun setQuantization(quant: NoteDivision) {
        recorder.setQuantization(quant)
        events.onNext(RecorderEvent.Reset)
    }

    fun clearTrack(padIndex: Int) {
        recorder.clearTrack(padIndex)
    }

    fun resetRecorder() {
        recorder.reset()
    }

    fun setRecorderSettings(state: RecorderState) {
        recorder.restore(state)
    }
}
