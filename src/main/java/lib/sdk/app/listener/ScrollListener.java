package lib.sdk.app.listener;

/**
 * Told the new horizontal scroll offset of a menu.
 */
public interface ScrollListener {
    void onScrollChanged(int x);
}
