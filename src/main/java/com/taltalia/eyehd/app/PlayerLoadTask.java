package com.taltalia.eyehd.app;

import app.model.CellStore;

import com.Player.Core.PlayerCore;
import com.taltalia.eyehd.fragment.BaseWindowFragment;

/**
 * Loads the player core for one channel on the caller's thread and reports it through the
 * callback.
 */
public class PlayerLoadTask implements Runnable {
  public boolean loading;
  private CellStore manager;
  private int channel;
  private BaseWindowFragment fragment;
  private CellStore.LoadCallback callback;

  public PlayerLoadTask(CellStore manager, int channel, CellStore.LoadCallback callback, BaseWindowFragment fragment) {
    this.manager = manager;
    this.channel = channel;
    this.callback = callback;
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.stopRecordingIfNeeded(channel);
    // The loading flag is cleared only when both manager and callback are set. Otherwise it keeps
    // its value.
    if (manager != null && callback != null) {
      PlayerCore core = manager.getPlayers().get(channel);
      callback.onLoaded(core);
      loading = false;
    }
  }
}
