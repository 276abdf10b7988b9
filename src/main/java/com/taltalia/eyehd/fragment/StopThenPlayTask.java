/*
 * Stops the player core unless its isStop flag is set, then posts a PlayTask to the fragment's
 * handler, where Play of the file runs.
 */
package com.taltalia.eyehd.fragment;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;

class StopThenPlayTask implements Runnable {
    final PlaybackFragment fragment;
    final PlayerCore core;
    final TVideoFile file;
    
    StopThenPlayTask(PlaybackFragment fragment, PlayerCore core, TVideoFile file) {
        this.fragment = fragment;
        this.core = core;
        this.file = file;
    }
    
    @Override
    public void run() {
        if(!core.isStop) {
            core.Stop();
        }
        fragment.handler.post(new PlayTask(this));
    }
}
