package com.taltalia.eyehd.app;

import app.model.CellStore;

import com.Player.Core.PlayerCore;
import com.taltalia.eyehd.fragment.BaseWindowFragment;

/**
 * Loads the player core for one window on the caller's thread and reports it through the
 * callback.
 */
public class PlayerLoadTask implements Runnable {
  public boolean loading;
  private CellStore cellStore;
  private int window;
  private BaseWindowFragment fragment;
  private CellStore.LoadCallback callback;

  public PlayerLoadTask(CellStore cellStore, int window, CellStore.LoadCallback callback, BaseWindowFragment fragment) {
    this.cellStore = cellStore;
    this.window = window;
    this.callback = callback;
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.stopRecordingIfNeeded(window);
    // The loading flag is cleared only when both cellStore and callback are set. Otherwise it keeps
    // its value.
    if (cellStore != null && callback != null) {
      PlayerCore core = cellStore.getPlayers().get(window);
      callback.onLoaded(core);
      loading = false;
    }
  }
}
