package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.spcprocloudhd.eyehd.R;

/**
 * One dot per page of the window grid in a centred row, the current page's dot highlighted.
 * The dots are spaced 12 dp apart, closer when they would not fit in the given width.
 */
public class CircleFlowIndicator extends View {
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int pageCount;
    private int currentPage;
    private float spacing;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        selectedPaint.setColor(getResources().getColor(R.color.view_pager_indicator));
        unselectedPaint.setColor(Color.GRAY);
    }

    public void setPageCount(int pageCount, int width) {
        this.pageCount = pageCount;
        spacing = 12 * density;
        if (pageCount > 0 && width > 0) {
            spacing = Math.min(spacing, (float) width / pageCount);
        }
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(3 * density, spacing / 3);
        float x = getWidth() / 2f - (pageCount - 1) * spacing / 2;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius,
                    i == currentPage ? selectedPaint : unselectedPaint);
        }
    }
}
