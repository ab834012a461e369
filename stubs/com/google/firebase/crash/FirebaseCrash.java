// Stand-in for Firebase Crash Reporting, which no reachable registry serves: each message and
// report goes to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void report(Throwable ex) {
        Log.e(TAG, "report", ex);
    }
}
