/*
 * Shows a list of image files passed in the launching intent as a swipeable pager, one
 * ImageDetailFragment per image, with a position-of-count indicator. currentIndex tracks the page
 * shown, and the share and delete buttons act on it. A single tap toggles between a white mode
 * with the title and edit bars visible and a black mode without them; in landscape the window goes
 * fullscreen and drops to black mode after two seconds. Share sends the current file to another
 * app; delete removes it from storage after two confirmations and returns result code 200.
 */
package com.taltalia.eyehd.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.base.model.ImageFile;

import com.qing.mvpart.util.DialogUtils;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.fragment.ImageDetailFragment;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.widget.HackyViewPager;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity implements View.OnClickListener{
    private HackyViewPager pager;
    private List<ImageFile> imageList = new ArrayList<ImageFile>();
    /**
     * Set from the intent, from saved state and on each page change; share and delete both use
     * imageList at this index.
     */
    private int currentIndex;
    private TextView indicatorText;
    private ImageView shareButton, deleteButton;
    private RelativeLayout rootLayout, titleLayout;
    private GestureDetector gestureDetector;
    /**
     * white shows the title and edit bars on a light background, black hides them on black; it
     * starts as white.
     */
    private ThemeMode mode;
    private LinearLayout editLayout;
    private ImageView backButton;

    /**
     * Returns an empty string until onCreate has found the indicator view.
     */
    public String getIndicatorText() {
        if (indicatorText == null) {
            return "";
        }
        return getTextOf(indicatorText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        if(getIntent() == null){
            finish();
            return;
        }else{
            Bundle bundle = getIntent().getExtras();
            if(bundle == null){
                finish();
                return;
            }else{
                // The list is read from "image_urls" and the start position from "image_index",
                // which defaults to 0.
                imageList = (List<ImageFile>)bundle.get("image_urls");
                currentIndex = getIntent().getIntExtra("image_index", 0);
                pager = (HackyViewPager) findViewById(R.id.pager);
                ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageList);
                pager.setAdapter(pagerAdapter);
                indicatorText = (TextView) findViewById(R.id.indicator);
                // The text starts at 1. When the start index is not 0, setCurrentItem below fires
                // onPageSelected, which rewrites the text: opening the third of five images passes
                // 3 and 5 to the format string.
                CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());
                indicatorText.setText(text);
                gestureDetector = new GestureDetector(this, new TapGestureListener());
                pager.setGestureDetector(gestureDetector);
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        CharSequence text = getString(R.string.viewpager_indicator, position + 1, pager.getAdapter().getCount());
                        indicatorText.setText(text);
                        currentIndex = position;
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // A saved position overrides the intent index, so a recreated activity keeps
                // showing the image that was on screen.
                if (savedInstanceState != null) {
                    currentIndex = savedInstanceState.getInt("STATE_POSITION");
                }

                // The page listener is registered first, so this call updates both the indicator
                // and currentIndex.
                pager.setCurrentItem(currentIndex);
                mode = ThemeMode.white;

                editLayout = (LinearLayout) findViewById(R.id.ll_edit);
                shareButton = (ImageView) findViewById(R.id.iv_file_share);
                deleteButton = (ImageView) findViewById(R.id.iv_file_delete);
                shareButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);

                rootLayout = (RelativeLayout) findViewById(R.id.rl);
                backButton = (ImageView) findViewById(R.id.iv_back);
                backButton.setOnClickListener(this);
                titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateFullscreen(getResources().getConfiguration().orientation);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreen(newConfig.orientation);
    }

    /**
     * Portrait clears fullscreen. Landscape sets it and schedules a switch to black after 2000 ms.
     * Other orientation values change nothing. onResume and onConfigurationChanged both call this,
     * so each entry into landscape schedules its own delayed switch.
     */
    public void updateFullscreen(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // toggleTheme flips the mode, so without this check a user who had already
                        // tapped to black would be switched back to white.
                        if (mode == ThemeMode.white) {
                            toggleTheme();
                        }
                    }
                } , 2000);
                break;
        }
    }
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the pager's position under the key that onCreate reads back.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == shareButton) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file = new File(imageList.get(currentIndex).getPath());
            intent.setType(CommonUtils.getMimeType(file.getAbsolutePath()));
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AndroidApplication.getInstance(), "com.spcprocloudhd.eyehd.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // If no app can handle the send intent, the click does nothing.
            if (CommonUtils.isIntentAvailable(getApplicationContext(), intent)) {
                startActivity(intent);
            }
        } else if (v == deleteButton) {

            // Deleting needs two confirmations: the DialogUtils confirm, then an AlertDialog whose
            // OK button removes the file.
            DialogUtils.showConfirm(this, new DialogUtils.ConfirmCallback(this) {
                @Override
                public void onConfirm() {
                    new AlertDialog.Builder(ImagePagerActivity.this)
                            .setTitle(getString(R.string.resure_delete))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    File file = new File(imageList.get(currentIndex).getPath());
                                    file.delete();
                                    Intent data = new Intent();
                                    data.putExtra("key", "value");
                                    // Result code 200 with this extra reports the deletion to the
                                    // calling screen before the viewer closes.
                                    setResult(200, data);
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create().show();
                }
            });
        }
    }

    public enum ThemeMode {
        white, black
    }
    /**
     * Single taps and the landscape timer both call this; each call flips to the other mode.
     */
    public void toggleTheme() {
        if (this.mode == ThemeMode.white) {
            this.mode = ThemeMode.black;
            rootLayout.setBackgroundColor(Color.BLACK);
            editLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }else if(this.mode == ThemeMode.black){
            this.mode = ThemeMode.white;
            rootLayout.setBackgroundColor(Color.parseColor("#CACDCF"));
            editLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Creates each page's fragment on demand from the image at that position; as a
     * FragmentStatePagerAdapter it may destroy off-screen fragments and keep only their saved
     * state.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public List<ImageFile> images;
        public ImagePagerAdapter(FragmentManager fm, List<ImageFile> images) {
            super(fm);
            this.images = images;
        }
        @Override
        public int getCount() {
            // A null list gives zero pages instead of failing.
            return images == null ? 0 : images.size();
        }
        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(images.get(position));
        }
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleTheme();
            return true;
        }
    }
}
