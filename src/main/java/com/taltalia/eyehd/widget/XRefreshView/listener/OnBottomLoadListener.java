package com.taltalia.eyehd.widget.XRefreshView.listener;

/**
 * Asked before loading more at the bottom starts.
 */
public interface OnBottomLoadListener {
    /** Returns true when loading more is allowed. */
    boolean onBottomLoad();
}
