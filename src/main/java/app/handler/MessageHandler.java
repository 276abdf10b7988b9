package app.handler;

import android.os.Handler;
import android.os.Message;

import app.listener.QueryCallback;

/**
 * Hands results posted from worker threads to a callback on the thread that built the handler:
 * what 0 = started, 1 = success, -1 = error; the payload is the "result" entry of the message's
 * data (may be null).
 */
public class MessageHandler extends Handler {
    private final QueryCallback callback;

    public MessageHandler(QueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Object result = msg.getData().get("result");
        switch (msg.what) {
            case 0:
                callback.onStart();
                break;
            case 1:
                callback.onSuccess(result);
                break;
            case -1:
                callback.onError(result);
                break;
            default:
                break;
        }
    }
}
