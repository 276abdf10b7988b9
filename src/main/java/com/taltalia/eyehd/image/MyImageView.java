/*
 * An ImageView that reports its measured width and height to an optional listener after each
 * measure pass, so a caller can learn its size once layout measures it.
 */
package com.taltalia.eyehd.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null until set. Setting it again replaces the earlier listener.
     */
    private OnMeasureListener measureListener;

    public interface OnMeasureListener {
        public void onMeasured(int width, int height);
    }

    public void setOnMeasureListener(OnMeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the measured size is set. The listener may fire many times, once per
        // measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(measureListener != null) {
            measureListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
