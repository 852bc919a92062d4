/*
 * Checks that TempoCalculator takes BPM from the gap between the last two taps: a single tap gives
 * 0, a 500 ms gap gives 120 and a 1000 ms gap gives 60, that is, 60000 divided by the gap.
 */
package pl.elmenex.bit.settings.settingsscreen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class TempoCalculatorTest {
    @Test
    fun bpmFromLastTwoTaps() {
        // the object keeps the last tap of whoever tapped before
        ReflectionHelpers.setStaticField(TempoCalculator::class.java, "lastTapTime", 0.0)
        ReflectionHelpers.setStaticField(TempoCalculator::class.java, "bpm", 0)
        TempoCalculator.onTap(10_000)
        assertEquals(0, TempoCalculator.getBpm())
        TempoCalculator.onTap(10_500)
        assertEquals(120, TempoCalculator.getBpm())
        TempoCalculator.onTap(11_500)
        assertEquals(60, TempoCalculator.getBpm())
    }
}
