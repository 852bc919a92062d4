// Stand-in for Fabric Crashlytics: no crash-report backend here, so reports are written to
// android.util.Log with tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    /**
     * The logcat tag is always "Crashlytics" here; Crashlytics itself logs under the given tag.
     */
    public static void log(int priority, String tag, String message) {
        Log.println(priority, TAG, tag + ": " + message);
    }
}
