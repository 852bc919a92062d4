package pl.elmenex.bit.settings.settingsscreen

object TempoCalculator {

    private var lastTapTime: Double = 0.0
    private var bpm: Int = 0

    fun onTap(tapTime: Long) {
        // A zero time means there has been no earlier tap.
        if (lastTapTime != 0.0) {
            // Interval between two taps in milliseconds, turned into beats per minute
            val jump = tapTime.toDouble() - lastTapTime
            // Example: taps 500 ms apart give 1 / 0.5 * 60 = 120 bpm, truncated toward zero.
            bpm = (1 / (jump / 1000) * 60).toInt()
        }
        lastTapTime = tapTime.toDouble()
    }


    fun getBpm() = bpm
}
