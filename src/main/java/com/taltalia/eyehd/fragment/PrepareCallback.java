/*
 * Posted by PrepareTask once the core is stopped; starts the task's file through startPlayFile.
 */
package com.taltalia.eyehd.fragment;

class PrepareCallback implements Runnable {
    final PrepareTask task;
    
    PrepareCallback(PrepareTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        task.fragment.startPlayFile(task.windowIndex, task.core, task.device, task.file);
    }
}
