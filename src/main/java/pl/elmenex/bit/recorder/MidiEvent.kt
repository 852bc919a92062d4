/*
 * Defines the DeviceEvent variants: a wrapped MIDI command, plus connect, disconnect and reset
 * signals.
 */
package pl.elmenex.bit.recorder

import pl.elmenex.bit.midi.MidiEvent as MidiCommand

sealed class DeviceEvent {
    data class OnMidiCommand(val command: MidiCommand): DeviceEvent()
    object ConnectedEvent : DeviceEvent()
    object DisconnectedEvent : DeviceEvent()
    object ResetEvent: DeviceEvent()
}
