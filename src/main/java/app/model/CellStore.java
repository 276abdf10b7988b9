package app.model;

import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player core and the cell container of each window, keyed by absolute window index. Cores
 * that leave the store are handed to the listener to be stopped.
 */
public class CellStore {

    /** Stops the cores the store gives up. */
    public interface Listener {
        void queueStop(PlayerCore player);
    }

    /** Told the core of a window once its load task ran. */
    public interface LoadCallback {
        void onLoaded(PlayerCore player);
    }

    /** Runs the player load tasks on the main thread. */
    public Handler handler = new Handler(Looper.getMainLooper());
    /** Callback handed to the load tasks; none is set while nothing waits for a load. */
    public LoadCallback streamType;

    private final LinkedHashMap<Integer, PlayerCore> players = new LinkedHashMap<Integer, PlayerCore>();
    private final Map<Integer, RelativeLayout> cellViews = new HashMap<Integer, RelativeLayout>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public LinkedHashMap<Integer, PlayerCore> getPlayers() {
        return players;
    }

    public Map<Integer, RelativeLayout> getCellViews() {
        return cellViews;
    }

    /** Stops the core of a window and keeps it for a later start. */
    public void stopPlayer(int window) {
        stop(players.get(window));
    }

    /** Stops the core of a window and drops it. */
    public void removePlayer(int window) {
        stop(players.remove(window));
    }

    /** Exchanges the cores of two windows; an empty window stays empty. */
    public void swapPlayers(int from, int to) {
        PlayerCore fromCore = players.remove(from);
        PlayerCore toCore = players.remove(to);
        if (toCore != null) {
            players.put(from, toCore);
        }
        if (fromCore != null) {
            players.put(to, fromCore);
        }
    }

    /** Drops a window's pending load task and stops its core. */
    public void cancelTask(int window, Runnable task) {
        if (task != null) {
            handler.removeCallbacks(task);
        }
        stopPlayer(window);
    }

    /** Stops and drops every core and forgets every cell container. */
    public void clear() {
        for (PlayerCore core : players.values()) {
            stop(core);
        }
        players.clear();
        cellViews.clear();
    }

    private void stop(PlayerCore core) {
        if (core != null && listener != null) {
            listener.queueStop(core);
        }
    }
}
