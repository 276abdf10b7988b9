/*
 * Receives page events from PagedDragDropGrid: selection on every scroll, change only when the
 * page differs.
 */
package com.taltalia.eyehd.widget.playwindow;

public interface OnPageChangedListener {

    public void onPageChanged(PagedDragDropGrid v, int newPageNumber, int oldPageNumber);

    public void onPageSelected(int newPageNumber);
}
