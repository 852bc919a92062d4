/*
 * Builds a note-on event, exposing note and velocity and masking the channel to four bits.
 */
package pl.elmenex.bit.midi

class NoteOnEvent(cable: Int, channel: Int, val note: Int, val velocity:Int): MidiEvent(
        cable,
        MidiStatus.instance.noteOnStatus,
        (channel and 0xf),
        note,
        velocity)
