/*
 * Draws two white bars side by side, sized from the parent view rather than from this view: a
 * filled rectangle on the left and an outlined one of the same size on the right.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PlaybackTitleView extends View {


    private int viewWidth, viewHeight;


    /**
     * These are public, so outside code can change them, but onDraw resets both colours to white
     * on every draw; only the styles set in the constructor persist.
     */
    public Paint fillPaint = new Paint();
    public Paint strokePaint = new Paint();

    public PlaybackTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);


        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View view = (View) getParent();
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();


        fillPaint.setColor(Color.WHITE);
        // Uses integer division on the parent's size. For a 600 by 120 parent, the filled
        // rectangle spans (60, 20) to (300, 100) and the outline spans (300, 20) to (540, 100).
        canvas.drawRect(viewWidth/10, viewHeight/6, viewWidth/2, viewHeight*5/6, fillPaint);

        strokePaint.setColor(Color.WHITE);
        canvas.drawRect(viewWidth/2, viewHeight/6, viewWidth*9/10, viewHeight*5/6, strokePaint);
    }
}
