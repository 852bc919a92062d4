/*
 * Stores a reminder state in FileStore under one key as a ReminderState ordinal; reads return
 * FIRST_RUN's ordinal until remind or forget writes another.
 */
package pl.elmenex.bit.recorder

import pl.elmenex.bit.mainActivity.ReminderState
import pl.elmenex.bit.util.FileStore

class ActivityStartStore(private val shPrefsDb: FileStore) {
    val startCounter: Int
        get() = shPrefsDb.getInt("MainActivityPresenter_ACTIVITY_START_COUNTER", ReminderState.FIRST_RUN.ordinal)

    fun remind() = shPrefsDb.putInt("MainActivityPresenter_ACTIVITY_START_COUNTER", ReminderState.REMIND.ordinal)

    fun forget() = shPrefsDb.putInt("MainActivityPresenter_ACTIVITY_START_COUNTER", ReminderState.FORGET.ordinal)
}
