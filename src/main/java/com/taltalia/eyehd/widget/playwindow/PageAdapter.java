/*
 * Describes a paged grid of play windows: page, row, column and per-page item counts, cell
 * binding, refresh, editing state and moving items within a page.
 */
package com.taltalia.eyehd.widget.playwindow;

public interface PageAdapter {

    int getPageCount();

    int getRowCount();

    int getColumnCount();

    int getItemCountOfPage(int page);

    int getWindowCount();

    PlayCell bindCell(int pageIndex, int windowIndex, int position, PlayCell cell);

    void refresh();

    boolean isEditing();

    void moveItem(int page, int origin, int destination);
}
