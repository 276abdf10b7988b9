package com.taltalia.eyehd.utils;

import android.content.Context;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.websocket.ClientCore;

import java.io.FileWriter;
import java.io.IOException;

import app.listener.QueryCallback;
import app.listener.callback.LoadingDialog;
import app.model.LoginParams;
import app.net.ResponseHandler;

/**
 * The user's account on the cloud server: registration, the forgotten-password mail, and the
 * login record files.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** Registers the name, password and e-mail of params; onSuccess, or onError with the text to show. */
    public void register(final LoginParams params, final QueryCallback callback, final Context context) {
        whenConnected(context, callback, new Runnable() {
            @Override
            public void run() {
                ClientCore.getInstance().register(params.getUsername(), params.getPwd(), params.getEmail(),
                        new ResponseHandler(new LoginManager.Reply(context, callback)));
            }
        });
    }

    /**
     * Has the server mail the password of username to the account's e-mail address; onSuccess with
     * that address ("" for a user that is not registered), or onError with the text to show.
     */
    public void sendPasswordToEmail(final String username, final QueryCallback callback, final Context context) {
        whenConnected(context, callback, new Runnable() {
            @Override
            public void run() {
                ClientCore.getInstance().sendPasswordMail(username, new ResponseHandler(new LoginManager.Reply(context, callback) {
                    @Override
                    public void onSuccess(Object message) {
                        callback.onSuccess(((ResponseQueryUserInfo) message).email);
                    }

                    @Override
                    public void onError(int code) {
                        if (code == 404) {
                            callback.onSuccess("");
                        } else {
                            super.onError(code);
                        }
                    }
                }));
            }
        });
    }

    /** Runs request once the server is connected, connecting first if needed. */
    private static void whenConnected(Context context, final QueryCallback callback, final Runnable request) {
        if (ClientCore.getInstance().QueryP2pServerConnState() == 2) {
            request.run();
            return;
        }
        ServerConnector.connect(context, new LoadingDialog() {
            @Override
            public void onSuccess(Object response) {
                request.run();
            }

            @Override
            public void onError(Object response) {
                callback.onError(response);
            }
        });
    }

    /** Writes text as the whole content of the file at path (a login record). */
    public void save(String path, String text) {
        try {
            FileWriter writer = new FileWriter(path);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Logger.error("not saved " + path + ": " + e.getMessage());
        }
    }

    /** Whether the device's alarm settings push notifications to this phone (a phone-push slot with its token). */
    public static boolean isNotifyEnabled(TAlarmSetInfor info) {
        String token = AppSettings.getInstance().getPushToken();
        int[] types = {info.iNotifyType_1, info.iNotifyType_2, info.iNotifyType_3,
                info.iNotifyType_4, info.iNotifyType_5, info.iNotifyType_6};
        String[] params = {info.sNotifyParam_1, info.sNotifyParam_2, info.sNotifyParam_3,
                info.sNotifyParam_4, info.sNotifyParam_5, info.sNotifyParam_6};
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && token.equals(params[i])) {
                return true;
            }
        }
        return false;
    }
}
