package pl.elmenex.bit.util

import com.crashlytics.android.Crashlytics

class CrashlyticsTree() : g.a.a.b() {

    /**
     * With a throwable, only it is reported; priority, tag and message are dropped.
     */
    override fun a(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        if (throwable != null) {
            Crashlytics.logException(throwable)
        } else {
            Crashlytics.log(priority, tag, message)
        }
    }
}
