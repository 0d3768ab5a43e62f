package com.quarotor.branded.model;

import android.content.Context;
import android.util.Log;

/**
 * The app's debug log: one line in Android's log under the "DebugLog" tag.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(Context context, String message) {
        Log.d(TAG, message);
    }
}
