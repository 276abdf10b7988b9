package com.qing.mvpart.util;

import android.content.Context;

/**
 * Stand-in for the helper library's package helper.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
