package pl.elmenex.bit.editor2

/**
 * Every screen update goes through this one type. Button events carry a pad index from 0 to 15.
 */
sealed class ScreenEvent {

    object ShowIdle : ScreenEvent()

    object ShowEditTrack : ScreenEvent()

    object ShowMidiTrack : ScreenEvent()

    object ShowProgress : ScreenEvent()

    object HideProgress : ScreenEvent()

    data class ShowToast(val resourceId: Int) : ScreenEvent()

    /**
     * fileLoaded is true when the model already has a sample path for that pad.
     */
    data class SetButtonEdit(val index: Int, val fileLoaded: Boolean) : ScreenEvent()

    data class SetButtonNormal(val index: Int) : ScreenEvent()

    data class SetButtonMidi(val index: Int, val note: String) : ScreenEvent()

    object ShowNormalButtons : ScreenEvent()

    /**
     * Posted after the sixteen per-pad events so the screen can apply the whole batch.
     */
    object ButtonsUpdated : ScreenEvent()

    data class SetRecordButtonState(val checked: Boolean) : ScreenEvent()

    data class SetRecButtonEnabled(val enabled: Boolean) : ScreenEvent()

    data class SetPlayButtonEnabled(val enabled: Boolean) : ScreenEvent()

    data class SetPlayButtonState(val playing: Boolean) : ScreenEvent()

}
