package pl.elmenex.bit.recorder

import pl.elmenex.bit.midi.MidiEvent as MidiCommand

/**
 * Events carried on EventBus; only OnMidiCommand has a payload.
 */
sealed class MidiEvent {
    data class OnMidiCommand(val command: MidiCommand): MidiEvent()
    object PlayEvent : MidiEvent()
    object StopEvent : MidiEvent()
    object ResetEvent: MidiEvent()
}
