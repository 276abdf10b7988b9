package com.taltalia.eyehd.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version, from its package.
 */
public class VersionUtils {

    /** The version name, or "" when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
