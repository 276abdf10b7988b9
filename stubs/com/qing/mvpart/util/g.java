package com.qing.mvpart.util;

import android.util.Patterns;

/**
 * Stand-in for the helper library's e-mail check.
 */
public class g {

    /** Whether the text is an e-mail address. */
    public static boolean a(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
