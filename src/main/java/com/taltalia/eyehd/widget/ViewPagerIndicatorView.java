/*
 * Draws three grey dots centred in the view, 2 × defaultDistance apart, and draws the dot at
 * selectedIndex over them in the indicator colour.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.spcprocloudhd.eyehd.R;

public class ViewPagerIndicatorView extends View {

    private Paint selectedPaint = new Paint();
    private Paint unselectedPaint = new Paint();
    private int selectedIndex;
    private int defaultDistance = 15;

    public ViewPagerIndicatorView(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        selectedPaint.setAntiAlias(true);
        unselectedPaint.setAntiAlias(true);
        selectedPaint.setColor(getResources().getColor(R.color.view_pager_indicator));
        unselectedPaint.setColor(Color.GRAY);
        int width = getWidth();
        int height = getHeight();
        //明明知道是多少个点，还要去计算，蛋疼
        //先画3个小圆点，一开始选中第一个
        for (int index = 0;index < 3;++index) {
            // Example: width 200 and defaultDistance 15 put the dots at x 70, 100 and 130, each
            // with a radius of 3 px.
            canvas.drawCircle(width / 2 - 2 * defaultDistance + index * 2 * defaultDistance, height / 2, 3f, unselectedPaint);
        }
        //以后就画被选中的那个
        canvas.drawCircle(width / 2 - 2 * defaultDistance + selectedIndex * 2 * defaultDistance, height / 2, 3f, selectedPaint);
    }

    public void setSelectedIndex(int index) {
        // No invalidate is requested here, so the new dot shows only on the next draw.
        selectedIndex = index;
    }
}
