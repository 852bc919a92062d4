/*
 * Enumerates six screen and dialog identifiers kept in the analytics package.
 */
package pl.elmenex.bit.analytics

enum class AnalyticsScreen {
    KEYBOARD,
    EDITOR,
    SETTINGS,
    GET_TEMPO_DIALOG,
    SAVE_DIALOG,
    RATE_ME_DIALOG
    ;
}
