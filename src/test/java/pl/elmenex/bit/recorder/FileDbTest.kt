/*
 * Robolectric tests of FileDb storing 18 sample paths and 18 MIDI note numbers through FileStore,
 * and of its in-memory cache. The load() helper turns the loaded DBModel into two lists for
 * equality checks. Tests cover falling back to defaults when nothing or wrong-length lists are
 * stored, a round trip read back by a fresh instance, and cache edits never reaching the defaults
 * that resetCache restores.
 */
package pl.elmenex.bit.recorder

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elmenex.bit.util.FileStore

@RunWith(RobolectricTestRunner::class)
class FileDbTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val paths = List(18) { "RESOURCE" }
    /**
     * Expected defaults: notes for 16 pads, with the last two of the 18 slots at 0.
     */
    private val midi = listOf(81, 83, 84, 86, 74, 76, 77, 79, 67, 69, 71, 72, 60, 62, 64, 65, 0, 0)

    private fun FileDb.load() = loadDatabase().blockingGet().let { it.paths.toList() to it.midi.toList() }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun defaultsWhenNothingOrMismatchStored() {
        assertEquals(paths to midi, FileDb(FileStore(ctx)).load())
        // Two paths and three notes instead of 18 each, so the stored data must be ignored in
        // favour of defaults, both in the loaded value and in the cache.
        FileStore(ctx).putStrings(FileDb.pathsKey, listOf("a", "b"))
        FileStore(ctx).putInts(FileDb.midiKey, listOf(1, 2, 3))
        val db = FileDb(FileStore(ctx))
        assertEquals(paths to midi, db.load())
        assertEquals(paths to midi, db.cache.paths.toList() to db.cache.midi.toList())
    }

    @Test
    fun saveReadBackByNewInstance() {
        // Paths containing quotes and a comma, so the stored form must keep them intact when read
        // back.
        val saved = List(18) { "/s/\"$it\", x.wav" }
        FileDb(FileStore(ctx)).saveDatabase(FileDb.DBModel(saved.toTypedArray(), Array(18) { it + 40 }))
            .blockingAwait()
        val db = FileDb(FileStore(ctx))
        assertEquals(saved to List(18) { it + 40 }, db.load())
        assertEquals(saved, db.cache.paths.toList())
    }

    @Test
    fun cacheEditsLeaveDefaults() {
        val db = FileDb(FileStore(ctx))
        db.cache.paths[0] = "/a.wav"
        db.cache.midi[0] = 1
        // Both before and after a load, resetCache must bring back the defaults, so edits to the
        // cache must never have been written into them.
        db.resetCache()
        assertEquals(paths to midi, db.cache.paths.toList() to db.cache.midi.toList())
        db.load()
        db.cache.paths[1] = "/b.wav"
        db.cache.midi[1] = 2
        db.resetCache()
        assertEquals(paths to midi, db.cache.paths.toList() to db.cache.midi.toList())
    }
}
