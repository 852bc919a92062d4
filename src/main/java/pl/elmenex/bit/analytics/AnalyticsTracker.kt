/*
 * Declares two reporting calls: a screen view tied to an Activity, and a named event.
 */
package pl.elmenex.bit.analytics

import android.app.Activity

interface AnalyticsTracker {
    fun trackScreen(activity: Activity, screenName: String)
    fun trackEvent(eventName: String)
}
