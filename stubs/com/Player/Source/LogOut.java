package com.Player.Source;

import android.util.Log;

/**
 * Stand-in for the device SDK's log switch: while {@link #isShow} is set, the stand-ins write
 * their own log lines to the Android log.
 */
public class LogOut {
    public static boolean isShow;

    public static void log(String message) {
        if (isShow) {
            Log.i("PlayerSdk", message);
        }
    }
}
