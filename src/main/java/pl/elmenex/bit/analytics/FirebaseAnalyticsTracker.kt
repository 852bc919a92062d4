/*
 * Implements the tracker on Firebase Analytics, holding one instance obtained from the given
 * context and forwarding each screen and event call to it.
 */
package pl.elmenex.bit.analytics

import android.app.Activity
import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsTracker(context: Context) : AnalyticsTracker {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun trackScreen(activity: Activity, screenName: String) {
        // The screen name is passed both as the screen name and as the screen class override.
        analytics.setCurrentScreen(activity, screenName, screenName)
    }

    override fun trackEvent(eventName: String) {
        // Events are logged with no parameters.
        analytics.logEvent(eventName, null)
    }
}
