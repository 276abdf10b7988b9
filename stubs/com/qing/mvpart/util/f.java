package com.qing.mvpart.util;

import android.util.Log;

/**
 * Stand-in for the helper library's logger: a at error level, b at warning level.
 */
public class f {
    private static final String TAG = "mvpart";

    public static void a(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void b(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
