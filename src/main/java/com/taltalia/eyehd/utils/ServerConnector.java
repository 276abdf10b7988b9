package com.taltalia.eyehd.utils;

import android.content.Context;

import com.Player.web.websocket.ClientCore;

import app.listener.QueryCallback;
import app.net.ResponseHandler;

/**
 * Connects the app to the cloud server.
 */
public class ServerConnector {

    /**
     * Connects (again) to the cloud server and keeps {@link LoginManager#connected}; onSuccess, or
     * onError with the text of the failure. Call on a thread with a Looper.
     */
    public static void connect(Context context, QueryCallback callback) {
        ClientCore.getInstance().connect(context, new ResponseHandler(new LoginManager.Reply(context, callback) {
            @Override
            public void onSuccess(Object message) {
                LoginManager.connected = true;
                super.onSuccess(message);
            }

            @Override
            public void onError(int code) {
                LoginManager.connected = false;
                super.onError(code);
            }
        }));
    }
}
