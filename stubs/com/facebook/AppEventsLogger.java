/*
 * Stand-in for the Facebook SDK 3.x app events logger (com.facebook.AppEventsLogger), an ad
 * attribution service: the real activateApp publishes the app's activation to Facebook's servers,
 * which no run here may reach, so the stand-in only counts and logs each activation (tag
 * "AppEventsLogger"); it sends nothing.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String LOG_TAG = "AppEventsLogger";

    private static int sActivationCount = 0;

    public static synchronized void activateApp(Context context, String applicationId) {
        sActivationCount++;
        Log.i(LOG_TAG, "activateApp " + applicationId + " (" + sActivationCount + ")");
    }
}
