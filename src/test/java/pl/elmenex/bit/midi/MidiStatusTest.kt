/*
 * Checks note naming in which 60 is C4, so 0 is C-1 and 127 is G9, with sharps written as C#.
 */
package pl.elmenex.bit.midi

import org.junit.Assert.assertEquals
import org.junit.Test

class MidiStatusTest {
    @Test
    fun noteName() {
        assertEquals(listOf("C-1", "C4", "C#4", "B4", "G9"),
            listOf(0, 60, 61, 71, 127).map { MidiStatus.instance.noteName(it) })
    }
}
