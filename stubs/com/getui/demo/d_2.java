package com.getui.demo;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the push service's client: its client id (a), whether it was initialised (b) and
 * the init call. No push service is reached; the client id is this device's Android id.
 */
public class d_2 {
    public static String a = "";
    public static boolean b;

    public static void a(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        a = id == null ? "" : id;
        b = true;
    }
}
