/*
 * Horizontal scroll bar that forwards each scroll change to an optional ScrollListener, passing
 * only the new horizontal offset.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import lib.sdk.app.listener.ScrollListener;

/**
 * Horizontally scrolling menu bar that reports each new scroll offset to its listener.
 */
public class MenuScrollPanel extends HorizontalScrollView {
    private ScrollListener scrollListener;

    public MenuScrollPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base update runs first; with no listener set, scrolling goes unreported, and the old
        // and vertical offsets are never passed on.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l);
        }
    }
}
