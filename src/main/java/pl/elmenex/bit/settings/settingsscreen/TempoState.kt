package pl.elmenex.bit.settings.settingsscreen

sealed class TempoState {

    object MidiConnected : TempoState()
    object MidiDisconnected : TempoState()
    /**
     * The only variant with data; as a data class, two SetBpm values with equal bpm compare equal.
     */
    data class SetBpm(val bpm: Int) : TempoState()
    object Eighth : TempoState()
    object Quarter : TempoState()
    object Sixteenth : TempoState()
    object Disabled : TempoState()
    object Enabled : TempoState()
    object TempoMode1 : TempoState()
    object TempoMode2 : TempoState()
    object TempoMode3 : TempoState()
    object TempoMode4 : TempoState()
    object ResetTempo : TempoState()
    object Idle : TempoState()
    object Ready: TempoState()

}
