package com.taltalia.eyehd.utils;

import android.content.Context;
import android.os.Handler;

import app.listener.callback.LoadingDialog;
import app.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's device list as the screens read it, in the saved order. DeviceManager fills it in place,
 * so a screen may keep the reference.
 */
public class DeviceCache {
    public static final List<Device> devices = new ArrayList<Device>();
    /** A copy of devices that the device management screen keeps in step on a reorder. */
    public static final List<Device> deviceListBackup = new ArrayList<Device>();

    /** Loads the device list (from the server when reload is set or nothing is held), then sends handler an empty message. */
    public static void load(Context context, boolean reload, final Handler handler) {
        DeviceManager.getInstance().fetchDeviceList(context, reload, new LoadingDialog() {
            @Override
            public void onFinish() {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onSuccess(Object list) {
                handler.sendEmptyMessage(0);
            }
        });
    }
}
