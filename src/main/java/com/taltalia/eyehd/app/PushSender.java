package com.taltalia.eyehd.app;

import android.content.Context;
import android.os.Handler;

import com.Player.web.websocket.ClientCore;
import com.taltalia.eyehd.utils.Logger;

import app.net.ResponseHandler;

/**
 * Tells the cloud server where this phone takes alarm pushes, and ends that on logout or exit.
 */
public class PushSender {

    /**
     * Logs the account out of the server, so that it pushes no more alarms to this phone; replies
     * on handler with what 6 when done, -6 when not. Call on a thread with a Looper.
     */
    public static void send(Context context, ClientCore clientCore, int appType, final Handler handler) {
        clientCore.logout(new ResponseHandler(new ResponseHandler.ResponseListener() {
            @Override
            public void onSuccess(Object message) {
                handler.sendEmptyMessage(6);
            }

            @Override
            public void onError(int code) {
                handler.sendEmptyMessage(-6);
            }
        }));
    }

    /**
     * Binds the push client id to the logged-in account with the app type and language of its
     * notifications. The cloud stand-in keeps no such binding (the alarm service fetches alarms
     * itself), so the binding is only logged.
     */
    public static void send(int appType, int langId, String clientId, int enable, int flag, String intent,
                            String param, String content) {
        Logger.info("push client " + clientId + " app " + appType + " lang " + langId + " via " + content);
    }
}
