/*
 * Builds a MIDI event with the control-change status code, keeping only the channel's low four
 * bits.
 */
package pl.elmenex.bit.midi

class ControlChangeEvent(cable: Int, channel: Int, note: Int, velocity:Int): MidiEvent(
        cable,
        MidiStatus.instance.controlChangeStatus,
        (channel and 0xf),
        note,
        velocity)
