package app.listener;

import app.base.core.listener.OnLayoutListener;

/**
 * Told by the play grid's adapter when the number of cells per page is set and when its pages
 * are refreshed.
 */
public interface PlayListener extends OnLayoutListener {
    /** The adapter was built for numColumns cells per page. */
    void onStarted(int numColumns);

    /** The pages were refreshed; playbackMode is the adapter's mode flag. */
    void onCompleted(boolean playbackMode);
}
