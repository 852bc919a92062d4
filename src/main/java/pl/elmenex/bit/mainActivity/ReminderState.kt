/*
 * Reminder phases whose ordinals, 0 to 2, are compared with the stored start counter.
 */
package pl.elmenex.bit.mainActivity

enum class ReminderState {
    FIRST_RUN,
    REMIND,
    FORGET,
}
