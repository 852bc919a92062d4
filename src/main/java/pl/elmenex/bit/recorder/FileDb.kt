package pl.elmenex.bit.recorder

import io.reactivex.Completable
import io.reactivex.Single
import pl.elmenex.bit.util.FileStore

/**
 * Holds the per-slot sample paths and MIDI codes for 18 slots, persisted through FileStore and
 * mirrored in cache.
 */
class FileDb(private val shPrefs: FileStore) {
    data class DBModel(val paths: Array<String>, val midi: Array<Int>)

    companion object {
        private var PATHS_KEY = "pathsData"
        private var MIDI_KEY = "midiData"

        val pathsKey: String get() = PATHS_KEY
        val midiKey: String get() = MIDI_KEY
    }

    /**
     * Slots 16 and 17 are the metronome sounds, so they carry MIDI code 0.
     */
    private val midi = arrayOf(81,83,84,86,74,76,77,79,67,69,71,72,60,62,64,65,0,0)
    /**
     * "RESOURCE" means the slot plays its bundled raw sound rather than a file.
     */
    private val paths = Array(18){"RESOURCE"}
    var cache = defaults()
        private set

    fun loadDatabase(): Single<DBModel> {
        return Single.fromCallable {
            // Paths and codes are stored under separate keys and must stay the same length.
            val paths = shPrefs.getStrings(pathsKey).toTypedArray()
            val midis = shPrefs.getInts(midiKey).toTypedArray()
            // Fall back to the built-in defaults when nothing usable is stored.
            if (paths.isEmpty() || paths.size != midis.size) defaults() else DBModel(paths, midis)
        }.doOnSuccess { cache = it }
    }

    /**
     * Restores the built-in defaults without touching storage.
     */
    fun resetCache() { cache = defaults() }

    // Copies, so a caller that changes the model it was handed leaves the defaults as they are.
    private fun defaults() = DBModel(paths.copyOf(), midi.copyOf())

    fun saveDatabase(data: DBModel): Completable {
        return Completable.fromCallable {
            shPrefs.putStrings(pathsKey, data.paths.toList())
            shPrefs.putInts(midiKey, data.midi.toList())
        }
    }
}
