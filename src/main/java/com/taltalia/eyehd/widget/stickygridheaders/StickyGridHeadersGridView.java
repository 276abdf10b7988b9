package com.taltalia.eyehd.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The file grid. Its day headers are drawn by the adapter in the first cell of each day, so
 * grid positions stay the positions of the files.
 */
public class StickyGridHeadersGridView extends GridView {

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
