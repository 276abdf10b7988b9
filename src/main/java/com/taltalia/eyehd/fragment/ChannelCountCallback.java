/*
 * Callback for DeviceManager.modifyDevice that carries the fragment, device type, player client
 * and result handler into the channel-count step; onFinish reports failure with -1.
 */
package com.taltalia.eyehd.fragment;

import android.os.Handler;

import app.executor.ExecutorManager;
import app.listener.callback.LoadingDialog;

import com.Player.Core.PlayerClient;
import com.taltalia.eyehd.utils.MessageUtil;
import com.spcprocloudhd.eyehd.R;

class ChannelCountCallback extends LoadingDialog {
    final AddDeviceFragment fragment;
    final int selectedType;
    final PlayerClient client;
    final Handler handler;

    ChannelCountCallback(AddDeviceFragment fragment, int selectedType, PlayerClient client, Handler handler) {
        this.fragment = fragment;
        this.selectedType = selectedType;
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        fragment.showToast(fragment.getString(R.string.modify_fail));
        MessageUtil.sendResult(handler, -1);
    }

    @Override
    public void onSuccess(Object obj) {
        super.onSuccess(obj);
        // The channel count shown before the query is read here, on the callback's thread, and
        // handed to the worker as the old value.
        String channelText = fragment.getViewText(fragment.etChannel);
        ExecutorManager.getInstance().getExecutor().execute(new ChannelCountRunnable(this, channelText));
    }
}
