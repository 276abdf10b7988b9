/*
 * Confirmation callback for the playback button: when the user confirms, it asks the listener's
 * fragment to open playback of the listener's alarm.
 */
package com.taltalia.eyehd.fragment;

import android.content.Context;

import com.qing.mvpart.util.DialogUtils;

class PlaybackTask extends DialogUtils.ConfirmCallback {
    final PlaybackClickListener listener;

    PlaybackTask(PlaybackClickListener listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        listener.fragment.openPlayback(listener.alarm);
    }
}
