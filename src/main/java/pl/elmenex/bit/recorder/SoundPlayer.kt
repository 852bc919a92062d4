/*
 * Keeps one SoundPool sound per pad slot, 18 in all, and plays or stops them at a fixed volume.
 * loadSound unloads the slot's previous sound, then loads either a file path or, for the marker
 * RESOURCE, the slot's built-in raw resource. playSound records the returned stream so that
 * stopSound can stop that playback.
 */
package pl.elmenex.bit.recorder

import android.content.Context
import android.media.SoundPool
import pl.elmenex.bit.R

class SoundPlayer(
        private val context: Context,
        private val soundPool: SoundPool,
        private val volume: Float
) {
    /**
     * Zero until the slot's first load.
     */
    private val soundIds = Array(18){0}
    /**
     * The stream that each slot's last play started, which stopSound stops.
     */
    private val playingStreams = Array(18){0}

    private fun unload(soundId: Int) {
        soundPool.unload(soundId)
    }

    fun loadSound(slot: Int, path: String) {
        unload(soundIds[slot])
        soundIds[slot] = if (path == "RESOURCE") {
            loadResource(context, resourceIdFor(slot))
        } else {
            loadFile(path)
        }
    }

    fun stopSound(slot: Int) = soundPool.stop(playingStreams[slot])

    fun playSound(slot: Int) {
        // Plays at priority 1 with no loop and a normal rate of 1; a failed play returns 0, which
        // stopSound later passes on.
        playingStreams[slot] = soundPool.play(soundIds[slot], volume, volume, 1, 0, 1f)
    }

    private fun loadFile(path: String) = soundPool.load(path, 1)

    private fun loadResource(context: Context, resId: Int) = soundPool.load(context, resId, 1)

    private fun resourceIdFor(slot: Int): Int = when (slot) {
        0 -> R.raw.cat
        1 -> R.raw.rooster
        2 -> R.raw.efx1
        3 -> R.raw.piano
        4 -> R.raw.xylo1
        5 -> R.raw.xylo2
        6 -> R.raw.xylo3
        7 -> R.raw.xylo4
        8 -> R.raw.snare2
        9 -> R.raw.snare
        10 -> R.raw.ride
        11 -> R.raw.crash
        12 -> R.raw.kick2
        13 -> R.raw.kick
        14 -> R.raw.hihat
        16 -> R.raw.metro_normal
        17 -> R.raw.metro_accent
        else -> R.raw.hihat2
    }
}
