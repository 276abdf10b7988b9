package app.model;

import app.base.core.model.WindowLayout;
import base.device.app.listener.PageChangeListener;

/**
 * Holds the number of windows per page of the play grid and tells its listener when it is set
 * again.
 */
public class PageController implements WindowLayout {
    private int windowCount;
    private PageChangeListener listener;

    public void setListener(PageChangeListener listener) {
        this.listener = listener;
    }

    public void setWindowCount(int windowCount) {
        this.windowCount = windowCount;
    }

    @Override
    public int getPageSize() {
        return windowCount;
    }

    /**
     * Sets windowCount windows per page and has the listener show the page holding the absolute
     * window position. rebuild forces a rebuild even when the count is unchanged; pageCount is
     * the number of pages to keep, or -1 to compute it.
     */
    public void showPage(int windowCount, int position, boolean rebuild, boolean fromDrag, int pageCount) {
        int oldCount = this.windowCount;
        this.windowCount = windowCount;
        if (listener != null) {
            listener.onNumChanged(oldCount, windowCount, position, rebuild, fromDrag, pageCount);
        }
    }
}
