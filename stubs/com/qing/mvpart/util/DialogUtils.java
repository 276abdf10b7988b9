package com.qing.mvpart.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the helper library's permission helper: each call asks for the permissions its job
 * needs and runs the callback once they are granted; when refused, it offers the app's settings.
 */
public class DialogUtils {

    /** Before opening the QR scanner: camera and storage. */
    public static void showConfirm(Context context, ConfirmCallback callback) {
        request(context, callback, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Before reading or writing files: storage. */
    public static void confirm(Context context, ConfirmCallback callback) {
        request(context, callback, Permission.Group.STORAGE);
    }

    /** Before talking to a device: the microphone. */
    public static void confirmAudio(Context context, ConfirmCallback callback) {
        request(context, callback, Permission.Group.MICROPHONE);
    }

    private static void request(Context context, final ConfirmCallback callback, String... permissions) {
        AndPermission.with(context).runtime().permission(permissions).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> granted) {
                callback.onConfirm();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> denied) {
                showPermissionDeniedDialog(callback.context, denied, null);
            }
        }).start();
    }

    /** Names the refused permissions and offers the app's settings page; comeback (may be null) runs on return. */
    public static void showPermissionDeniedDialog(final Context context, List<String> denied, final Setting.Action comeback) {
        PackageManager manager = context.getPackageManager();
        StringBuilder names = new StringBuilder();
        for (String permission : denied) {
            CharSequence label;
            try {
                label = manager.getPermissionInfo(permission, 0).loadLabel(manager);
            } catch (PackageManager.NameNotFoundException e) {
                label = permission;
            }
            names.append(names.length() == 0 ? "" : ", ").append(label);
        }
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Not allowed: " + names + ". Open the app's settings to allow it?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AndPermission.permissionSetting(context).onComeback(comeback).start();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /** Puts the file into the intent as its stream, through the app's FileProvider from Android 7 on. */
    public static void shareFile(Context context, String path, Intent intent) {
        File file = new File(path);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, PackageUtils.getPackageName(context) + ".fileprovider", file)
                : Uri.fromFile(file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** What runs once the permissions are granted. */
    public abstract static class ConfirmCallback {
        private final Context context;

        public ConfirmCallback(Context context) {
            this.context = context;
        }

        public abstract void onConfirm();
    }
}
