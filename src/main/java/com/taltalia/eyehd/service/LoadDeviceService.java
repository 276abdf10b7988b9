package com.taltalia.eyehd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.listener.callback.LoadingDialog;

import com.taltalia.eyehd.utils.DeviceManager;

/**
 * Started after login: has DeviceManager load the account's device list into DeviceCache, tells
 * the device lists that wait for it and stops. The call is made on the main thread, where
 * DeviceManager's reply handler and the readers of DeviceCache live.
 */
public class LoadDeviceService extends Service {
    /** Broadcast once the device list is in DeviceCache. */
    public static final String ACTION_DEVICES_LOADED = "com.taltalia.eyehd.action.DEVICES_LOADED";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        DeviceManager.getInstance().fetchDeviceList(this, true, new LoadingDialog() {
            @Override
            public void onSuccess(Object devices) {
                sendBroadcast(new Intent(ACTION_DEVICES_LOADED).setPackage(getPackageName()));
                stopSelf(startId);
            }

            @Override
            public void onFinish() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
