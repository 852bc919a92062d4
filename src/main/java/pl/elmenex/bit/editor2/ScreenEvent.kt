package pl.elmenex.bit.editor2

/**
 * Every screen update goes through this one type. Button events carry a pad index i from 0 to 15.
 */
sealed class ScreenEvent {

    object ShowIdle : ScreenEvent()

    object ShowEditTrack : ScreenEvent()

    object ShowMidiTrack : ScreenEvent()

    object ShowProgress : ScreenEvent()

    object HideProgress : ScreenEvent()

    data class showToast(val resourceId: Int) : ScreenEvent()

    /**
     * fileLoaded is true when the model already has a sample path for pad i.
     */
    data class setButtonEdit(val i: Int, val fileLoaded: Boolean) : ScreenEvent()

    data class setButtonNormal(val i: Int) : ScreenEvent()

    data class setButtonMidi(val i: Int, val note: String) : ScreenEvent()

    object ShowNormalButtons : ScreenEvent()

    /**
     * Posted after the sixteen per-pad events so the screen can apply the whole batch.
     */
    object ButtonsUpdated : ScreenEvent()

    data class setRecordButtonState(val checked: Boolean) : ScreenEvent()

    data class setRecButtonEnabled(val b: Boolean) : ScreenEvent()

    data class setPlayButtonEnabled(val b: Boolean) : ScreenEvent()

    data class setPlayButtonState(val b: Boolean) : ScreenEvent()

}
