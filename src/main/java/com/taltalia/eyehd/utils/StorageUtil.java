/*
 * Eagerly created singleton that reports whether primary external storage is mounted and, if so,
 * its absolute path.
 */
package com.taltalia.eyehd.utils;

import android.os.Environment;

public class StorageUtil {
    private static StorageUtil instance = new StorageUtil();
    private StorageUtil() {
    }

    public static StorageUtil getInstance() {
        return instance;
    }

    /**
     * 判断是否存在外部存储
     */
    public boolean isExternalMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }


    public String getExternalDir() {
        if (isExternalMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // Null whenever the state is not MEDIA_MOUNTED, including read-only mounts, so callers
        // must check before building paths.
        return null;

    }
}
