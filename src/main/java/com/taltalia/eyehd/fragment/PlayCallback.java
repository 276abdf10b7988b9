/*
 * Posted by SleepThenPlayTask; calls playDevice with that task's window index, core and device,
 * passing true.
 */
package com.taltalia.eyehd.fragment;

class PlayCallback implements Runnable {
    final SleepThenPlayTask task;
    
    PlayCallback(SleepThenPlayTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        task.fragment.playDevice(task.windowIndex, task.core, task.device, true);
    }
}
