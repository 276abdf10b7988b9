/*
 * Posted by StopThenPlayTask after its stop; logs a tag, then asks the task's core to play its
 * file.
 */
package com.taltalia.eyehd.fragment;

import android.util.Log;

class PlayTask implements Runnable {
    final StopThenPlayTask task;

    PlayTask(StopThenPlayTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        Log.i("TAG002","PLAY");
        task.core.Play(task.file);
    }
}
