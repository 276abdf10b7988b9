/*
 * Posts a what code to a Handler, carrying the first extra argument, if any, as a Serializable
 * under the Bundle key "result".
 */
package com.taltalia.eyehd.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

public class MessageUtil{
    public static void sendResult(Handler handler, int what, Object... args) {
        Message message = Message.obtain();
        if (args != null && args.length > 0) {

            Bundle bundle = new Bundle();
            // Only args[0] is sent; it must implement Serializable or the cast throws.
            bundle.putSerializable("result", (Serializable) args[0]);
            message.setData(bundle);
            message.what = what;
            handler.sendMessage(message);
        } else {
            handler.sendEmptyMessage(what);
        }
    }

}
