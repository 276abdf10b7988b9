/*
 * Stops the given core through the fragment on whatever thread runs this task, then posts a
 * PrepareCallback to the handler, which passes the same window index, core, device and file to
 * startPlayFile.
 */
package com.taltalia.eyehd.fragment;

import android.os.Handler;

import app.model.Device;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;

class PrepareTask implements Runnable {
    final PlaybackFragment fragment;
    final PlayerCore core;
    final Handler handler;
    final int windowIndex;
    final Device device;
    final TVideoFile file;
    
    PrepareTask(PlaybackFragment fragment, PlayerCore core, Handler handler, int windowIndex, Device device, TVideoFile file) {
        this.fragment = fragment;
        this.core = core;
        this.handler = handler;
        this.windowIndex = windowIndex;
        this.device = device;
        this.file = file;
    }

    @Override
    public void run() {
        fragment.stopCore(core);
        handler.post(new PrepareCallback(this));
    }
}
