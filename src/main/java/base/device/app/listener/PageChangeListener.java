package base.device.app.listener;

/**
 * Told when the number of windows per page is set again.
 */
public interface PageChangeListener {
    /**
     * oldNumColumns and targetNumColumns are the window counts before and after, targetPosition
     * the absolute window to show, flag forces a rebuild, and itemCount is the page count to keep
     * (negative: compute it).
     */
    void onNumChanged(int oldNumColumns, int targetNumColumns, int targetPosition, boolean flag, boolean fromDrag, int itemCount);
}
