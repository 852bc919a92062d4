/*
 * Holds a decoded MIDI message's type, channel, note and velocity, which only toString exposes.
 */
package pl.elmenex.bit.midi

open class MidiEvent(cable: Int, private val type: Int, private val channel: Int, private val note: Int, private val velocity: Int) {
    override fun toString(): String {
        return "$type [$channel][$note][$velocity]"
    }
}
