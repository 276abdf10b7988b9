package com.taltalia.eyehd.widget.photoview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch and double-tap zoom on an ImageView (the PhotoView library's attacher), with the scale
 * modes of the play windows.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }

    /** Mode 0 stretches the picture over the view, any other mode fits it in the centre. */
    public PhotoViewAttacher(ImageView imageView, int mode) {
        super(imageView);
        setScaleType(mode == 0 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
    }

    /** The play windows set their picture's scale type again on each refresh; zooming needs the matrix. */
    private void keepMatrix() {
        getImageView().setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void onGlobalLayout() {
        keepMatrix();
        super.onGlobalLayout();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        keepMatrix();
        return super.onTouch(view, event);
    }

    /** Turns zooming off (for a video's still). */
    public void a() {
        setZoomable(false);
    }
}
