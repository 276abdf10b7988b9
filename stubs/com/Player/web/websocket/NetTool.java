package com.Player.web.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Stand-in for the device SDK's network check.
 */
public class NetTool {

    /**
     * Answers on the handler from the device's connectivity: what 1 when a network is connected,
     * 0 when none is (or the cloud stand-in was never connected, so no context is known).
     */
    public static void isNetWorkAvailable(Handler handler) {
        Context context = ClientCore.getInstance().context;
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        handler.sendEmptyMessage(network != null && network.isConnected() ? 1 : 0);
    }
}
