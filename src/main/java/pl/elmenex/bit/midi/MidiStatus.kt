/*
 * Holds the three MIDI status codes as privately settable values and exposes them read-only
 * through the nested helper instance, which also turns a note number into a name with its octave.
 */
package pl.elmenex.bit.midi

object MidiStatus {
    var noteOnStatus = 0x9
        private set
    var noteOffStatus = 0x8
        private set
    var controlChangeStatus = 0xB
        private set

    val instance = MidiStatusHelper()


    class MidiStatusHelper {
        val noteOnStatus: Int
                get() = MidiStatus.noteOnStatus

        val noteOffStatus: Int
                get() = MidiStatus.noteOffStatus

        val controlChangeStatus: Int
                get() = MidiStatus.controlChangeStatus

        fun noteName(i: Int): String {
            // The octave is i / 12 - 1, so 60 gives C4 and 61 gives C#4.
            return arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")[i % 12] + (i / 12 - 1)
        }
    }
}
