package com.taltalia.eyehd.widget.photoview;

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

    /** Turns zooming off (for a video's still). */
    public void a() {
        setZoomable(false);
    }
}
