/*
 * The item arrives through newInstance as a serialized argument and is read in onCreate.
 * onCreateView builds the image view with a zoom attacher. onActivityCreated asks ImageLoader for
 * the bitmap: a bitmap returned at once is shown immediately, and one delivered later through the
 * callback is shown then. showBitmap sets the picture, and the item type decides the play button's
 * visibility.
 */
package com.taltalia.eyehd.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.base.model.ImageFile;

import com.taltalia.eyehd.activity.ImagePagerActivity;
import com.taltalia.eyehd.activity.PlayVideoActivity;
import com.taltalia.eyehd.image.ImageLoader;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.widget.photoview.PhotoViewAttacher;
import com.spcprocloudhd.eyehd.R;

/**
 * Shows a single image or video of the pager; a tap on the play button starts the video.
 */
public class ImageDetailFragment extends Fragment implements View.OnClickListener {

	View rootView;
	private ImageView imageView;
	private PhotoViewAttacher photoViewAttacher;
    private ImageView videoButton;
    private ImageFile item;
    /**
     * Cached from the item in onCreate. Type 1 shows the play button, type 0 hides it, and other
     * values leave it unchanged.
     */
    private int itemType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageLoader imageLoader = ImageLoader.getInstance(getActivity().getApplicationContext());
        Bitmap cachedBitmap = imageLoader.loadBitmap(item.getType(), item.getPath(), null, new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, String path) {
                // The callback may run after the view is gone, so it checks for a null bitmap and
                // a null image view.
                if(bitmap != null&&imageView!=null){
                    showBitmap(bitmap, imageView);
                }
            }
        });

        if (cachedBitmap != null) {
            showBitmap(cachedBitmap, imageView);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == videoButton){
            Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
            intent.putExtra("path", item.getPath());
            // Passes the image view's height and the pager's indicator text; the cast requires the
            // host to be ImagePagerActivity.
            intent.putExtra("height", imageView.getHeight());
            intent.putExtra("titleString", ((ImagePagerActivity) getActivity()).getIndicatorText());

            startActivity(intent);
        }
    }

    /**
     * Stores the item under "item", the key onCreate reads it back from.
     */
    public static ImageDetailFragment newInstance(ImageFile item) {
        final ImageDetailFragment fragment = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are expected to come from newInstance, which always sets them.
        item = getArguments() != null ? (ImageFile) getArguments().getSerializable("item") : null;
        itemType = item.getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
        videoButton = (ImageView) rootView.findViewById(R.id.iv_video_bg);

        imageView = (ImageView) rootView.findViewById(R.id.image);
        videoButton.setOnClickListener(this);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return rootView;
    }

    public void showBitmap(Bitmap bitmap, ImageView imageView){
        CommonUtils.setImageWithFade(imageView, bitmap, false);
        if (itemType == 1) {
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(this);
        } else if(itemType == 0){
            videoButton.setVisibility(View.GONE);
        }

        // A new attacher replaces the one built in onCreateView once the bitmap is set. For type 1
        // it also gets the a() call.
        photoViewAttacher = new PhotoViewAttacher(this.imageView);
        photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (itemType == 1){
            photoViewAttacher.a();
        }
    }
}
