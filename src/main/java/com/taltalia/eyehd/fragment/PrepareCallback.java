package com.taltalia.eyehd.fragment;

/**
 * Runs on the handler after PrepareTask has stopped the core, then starts file playback.
 */
class PrepareCallback implements Runnable {
    final PrepareTask task;
    
    PrepareCallback(PrepareTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        PrepareTask t = task;
        t.fragment.startPlayFile(t.windowIndex, t.core, t.device, t.file);
    }
}
