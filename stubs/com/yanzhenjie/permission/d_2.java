package com.yanzhenjie.permission;

import android.Manifest;

/**
 * Stand-in for the permission library's permission names.
 */
public final class d_2 {

    /** Groups: a camera, b microphone, c storage. */
    public static final class a_2 {
        public static final String[] a = {Manifest.permission.CAMERA};
        public static final String[] b = {Manifest.permission.RECORD_AUDIO};
        public static final String[] c = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
