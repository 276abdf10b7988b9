package com.taltalia.eyehd.utils;

import android.content.Context;

import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;

import app.core.sdk.exception.SdkException;
import app.listener.QueryCallback;
import app.model.LoginParams;
import app.net.ResponseHandler;

/**
 * Logs the user in on the cloud server, or locally for the guest and the local login.
 */
public class LoginManager {
    /** The guest account's name (and password): logs in without the server. */
    private static final String GUEST = "nologinuser";
    private static final LoginManager INSTANCE = new LoginManager();
    /** True while the connection to the cloud server is up. */
    public static boolean connected;
    /** Skips starting the push client on the next network change. */
    public static boolean pushSkipped;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs in with the name and password of params. The guest and an offline (local) login succeed
     * at once without the server; otherwise the server answers: onSuccess, or onError with the
     * text to show.
     *
     * @throws SdkException when the server is not connected (connect first)
     */
    public void login(LoginParams params, boolean offline, QueryCallback callback, Context context)
            throws SdkException {
        if (offline || GUEST.equals(params.getUsername())) {
            callback.onSuccess(null);
            return;
        }
        ClientCore client = ClientCore.getInstance();
        if (client.QueryP2pServerConnState() != 2) {
            throw new SdkException("not connected to the server");
        }
        client.login(params.getUsername(), params.getPwd(), new ResponseHandler(new Reply(context, callback)));
    }

    /** Passes a server reply to callback: onSuccess, or onError with the text to show. */
    static class Reply implements ResponseHandler.ResponseListener {
        private final Context context;
        private final QueryCallback callback;

        Reply(Context context, QueryCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object message) {
            callback.onSuccess(message);
        }

        /** Wrong name or password, no connection, or failed, with the server's code. */
        @Override
        public void onError(int code) {
            int text = code == 401 || code == 404 ? R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR
                    : code == 503 ? R.string.networkerro : R.string.operation_fail;
            callback.onError(context.getString(text) + " (" + code + ")");
        }
    }
}
