/*
 * Waits about half a second on a worker thread, quitting once its priority no longer equals the
 * page controller's page size; if still equal, it stops the core and posts a PlayCallback to the
 * handler.
 */
package com.taltalia.eyehd.fragment;

import android.os.Handler;
import android.os.SystemClock;

import app.model.Device;

import com.Player.Core.PlayerCore;
import com.taltalia.eyehd.app.PriorityRunnable;

class SleepThenPlayTask extends PriorityRunnable {
    final PreviewFragment fragment;
    final PlayerCore core;
    final Handler handler;
    final int windowIndex;
    final Device device;
    
    SleepThenPlayTask(PreviewFragment fragment, int priority, PlayerCore core, Handler handler, int windowIndex, Device device) {
        super(priority);
        this.fragment = fragment;
        this.core = core;
        this.handler = handler;
        this.windowIndex = windowIndex;
        this.device = device;
    }

    @Override
    public void run() {
        int i=0;
        // Twenty-five passes of 20 ms: i runs 0, 20, ... 480, so the wait totals about 500 ms,
        // with the priority checked before each sleep.
        while(i<500) {
            if(priority!=fragment.pageController.getPageSize()) {
                return;
            }
            SystemClock.sleep(20);
            i+=20;
        }
        if(priority==fragment.pageController.getPageSize()) {
            //等待结束后再检查一次当前的优先值，仍是最新的才停止并开始播放
            fragment.stopCore(core);
            handler.post(new PlayCallback(this));
        }
    }
}
