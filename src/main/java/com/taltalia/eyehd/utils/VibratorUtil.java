/*
 * Vibrates the device for a given number of milliseconds, using the application context from
 * AndroidApplication unless a context is passed.
 */
package com.taltalia.eyehd.utils;

import android.content.Context;
import android.os.Vibrator;

import com.taltalia.eyehd.app.AndroidApplication;

public class VibratorUtil {

    public static void vibrate(long milliseconds) {
        vibrateByContext(AndroidApplication.getInstance(), milliseconds);
    }

    public static void vibrateByContext(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without vibration hardware are skipped silently.
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }
}
