package com.taltalia.eyehd.widget.playwindow;

public interface PageAdapter {

    /**
     * Pages are indexed from 0 to getPageCount() - 1. PagedDragDropGrid stops paging at these
     * bounds.
     */
    int getPageCount();

    int getRowCount();

    int getColumnCount();

    int getItemCountOfPage(int page);

    int getWindowCount();

    PlayCell bindCell(int viewType, int pageIndex, int windowIndex, PlayCell target);

    void refresh();

    boolean isEditing();

    void moveItem(int sourcePostion, int distanceColumn, int distanceRow);
}
