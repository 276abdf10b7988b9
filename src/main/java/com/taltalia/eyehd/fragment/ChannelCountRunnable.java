/*
 * Worker step after a modify: queries the device's channel count for the saved type and posts it,
 * with the old count and the result handler, to the fragment's messageHandler as message 0.
 */
package com.taltalia.eyehd.fragment;

import android.os.Message;

class ChannelCountRunnable implements Runnable {
    final ChannelCountCallback callback;
    final String channelText;

    ChannelCountRunnable(ChannelCountCallback callback, String channelText) {
        this.callback = callback;
        this.channelText = channelText;
    }

    @Override
    public void run() {
        // Stays 0 for a type other than 0 or 1, which messageHandler treats as no change and only
        // refreshes the list.
        int nativeChannelNum = 0;
        if (callback.selectedType == 0) {
            nativeChannelNum = callback.client.CameraGetDevChNum(
                    callback.fragment.getViewText(callback.fragment.etSerial),
                    callback.fragment.getViewText(callback.fragment.etUsername),
                    callback.fragment.getViewText(callback.fragment.etPassword));
        } else if (callback.selectedType == 1) {
            nativeChannelNum = callback.client.CameraGetDevChNum(
                    1009,
                    callback.fragment.getViewText(callback.fragment.etServerAddress),
                    Integer.parseInt(callback.fragment.getViewText(callback.fragment.etServerPort)),
                    callback.fragment.getViewText(callback.fragment.etUsername),
                    callback.fragment.getViewText(callback.fragment.etPassword));
        }
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = nativeChannelNum;
        // The old count must parse as an integer; the handler compares it with arg1.
        msg.arg2 = Integer.parseInt(channelText);
        msg.obj = callback.handler;
        callback.fragment.messageHandler.sendMessage(msg);
    }
}
