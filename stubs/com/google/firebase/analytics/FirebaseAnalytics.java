// Stand-in for Firebase Analytics: no Firebase backend here, so what would be sent is written to
// android.util.Log with tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride
                : activity.getClass().getSimpleName();
        Log.i(TAG, "screen_view: " + screenName + " (class " + screenClass + ")");
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): values of any type are logged
    public void logEvent(String name, Bundle params) {
        // Logs any name and any number of parameters; Firebase rejects events past its name-length
        // and parameter-count limits.
        StringBuilder line = new StringBuilder("event: ").append(name);
        if (params != null && !params.isEmpty()) {
            String separator = " {";
            for (String key : params.keySet()) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
            line.append('}');
        }
        Log.i(TAG, line.toString());
    }
}
