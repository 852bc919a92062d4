/*
 * Defines the closed set of commands the presenter sends to the editor screen. Each subtype
 * carries only the values one UI update needs, so the fragment's when over it can name every case
 * without an else branch.
 */
package pl.elmenex.bit.editor

sealed class EditorEvent {
    object OpenEditor: EditorEvent()
    data class SetCurrentTrack(val track: Int): EditorEvent()
    data class SetButton(val i: Int, val b: Boolean): EditorEvent()
    object HideButtons : EditorEvent()
    data class SetPlayButton(val b: Boolean): EditorEvent()
    object ResetIndicators : EditorEvent()
    data class SetPlayCount(val count: Int): EditorEvent()
    object ShowSaveLoadDialog : EditorEvent()
    object OpenFilePicker : EditorEvent()
    object ShowLoadedToast : EditorEvent()
    object ShowLoadErrorToast : EditorEvent()
    data class SetSaveAndLoadEnabled(val enabled: Boolean): EditorEvent()
    data class SaveToFile(val filename: String, val fileContent: String): EditorEvent()
}
