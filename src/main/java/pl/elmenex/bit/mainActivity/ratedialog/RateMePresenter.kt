/*
 * Decides what each rating-prompt answer does. Every answer is tracked as an event and closes the
 * dialog. Only "never" and "rate now" call forget on the store, and only "rate now" opens the
 * store page.
 */
package pl.elmenex.bit.mainActivity.ratedialog

import android.app.Activity
import pl.elmenex.bit.analytics.AnalyticsScreen
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.analytics.RateMeResponse
import pl.elmenex.bit.dialog.BaseViewModel
import pl.elmenex.bit.recorder.ActivityStartStore

class RateMePresenter(private val preferences: ActivityStartStore, private val tracking: AnalyticsTracker) : BaseViewModel() {
    /**
     * Calling any handler before attachView throws, because this is still uninitialised.
     */
    private lateinit var view: RateMeView

    fun attachView(activity: Activity, view: RateMeView) {
        tracking.trackScreen(activity, AnalyticsScreen.RATE_ME_DIALOG.name)
        this.view = view
    }

    fun onNeverRate() {
        tracking.trackEvent(RateMeResponse.RATE_ME_NEVER.name)
        preferences.forget()
        view.dismissDialog()
    }

    /**
     * This path does not call forget, unlike the other two answers.
     */
    fun onRateLater() {
        tracking.trackEvent(RateMeResponse.RATE_ME_LATER.name)
        view.dismissDialog()
    }

    fun onRateNow() {
        tracking.trackEvent(RateMeResponse.RATE_ME_RATE.name)
        preferences.forget()
        // The dialog is closed before the store is opened.
        view.dismissDialog()
        view.openStore()
    }
}
