/*
 * Callbacks for a MIDI source: one when the connection is established and one per decoded event.
 */
package pl.elmenex.bit.midi

interface MidiListener {
    fun onConnected()
    fun onMessage(command: MidiEvent)
}
