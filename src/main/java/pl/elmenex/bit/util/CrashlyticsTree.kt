/*
 * Forwards Timber logs to Crashlytics. A throwable is reported as an exception and its message is
 * dropped; otherwise priority, tag and message are logged.
 */
package pl.elmenex.bit.util

import com.crashlytics.android.Crashlytics
import timber.log.Timber

class CrashlyticsTree() : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        if (throwable != null) {
            Crashlytics.logException(throwable)
        } else {
            Crashlytics.log(priority, tag, message)
        }
    }
}
