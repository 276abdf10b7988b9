/*
 * Playback button handler in the alarm dialog: it dismisses the fragment's selectDialog and shows
 * a DialogUtils confirmation whose PlaybackTask opens playback for the stored alarm.
 */
package com.taltalia.eyehd.fragment;

import android.view.View;

import app.model.AlarmMessage;

import com.qing.mvpart.util.DialogUtils;

class PlaybackClickListener implements android.view.View.OnClickListener {
    final AlarmMsgFragment fragment;
    final AlarmMessage alarm;

    PlaybackClickListener(AlarmMsgFragment fragment, AlarmMessage alarm) {
        this.fragment = fragment;
        this.alarm = alarm;
    }

    @Override
    public void onClick(View v) {
        fragment.selectDialog.dismiss();
        DialogUtils.confirm(fragment.getActivity(),
                new PlaybackTask(this,
                        fragment.getActivity())
        );
    }
}
