package com.taltalia.eyehd.widget.stickyListHeaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The alarm list. Its date headers are drawn by the adapter in the first row of each date, so
 * list positions stay the positions of the alarms.
 */
public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
