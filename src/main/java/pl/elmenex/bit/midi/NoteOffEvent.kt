/*
 * Builds a note-off event, exposing its note and masking the channel to four bits.
 */
package pl.elmenex.bit.midi

class NoteOffEvent(cable: Int, channel: Int, val note: Int, velocity:Int): MidiEvent(
        cable,
        MidiStatus.instance.noteOffStatus,
        (channel and 0xf),
        note,
        velocity)
