package com.taltalia.eyehd.widget.XRefreshView.listener;

/**
 * Asked before a pull-down refresh starts.
 */
public interface OnTopRefreshListener {
    /** Returns true when the pull-down refresh is allowed. */
    boolean onTopRefresh();
}
