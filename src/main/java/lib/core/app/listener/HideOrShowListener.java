package lib.core.app.listener;

/**
 * Toggles the controls over the window grid.
 */
public interface HideOrShowListener {
    void show();
}
