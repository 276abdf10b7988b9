/*
 * Drives the playback screen's bottom toolbar inside a PlaybackFragment. Button clicks call the
 * parent's playback, zoom and window methods. The full-screen and device-list toggles change
 * shared static state in AppState and in this class, then re-lay the parent's window grid with a
 * new screen ratio. The parent reports pause, record and sound changes back through the
 * LightController installed in onCreateView. A global-layout listener reacts to rotation into
 * landscape, and the scroll listener resizes the buttons and shows the pull arrows.
 */
package com.taltalia.eyehd.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.common.AppState;
import lib.sdk.app.listener.ScrollListener;
import app.listener.callback.LightController;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.MenuScrollPanel;
import com.taltalia.eyehd.image.MyImageView;
import com.taltalia.eyehd.widget.photoview.PhotoViewAttacher;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

public class PlayBackBottomMenuPanel extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnTouchListener, ScrollListener {

    private View rootView;

    /**
     * This is true while a picture-mode digital zoom is open. It is set by the digital button and
     * cleared by resetDigitalZoom or close.
     */
    private boolean mDigitalZoomStart;
    /**
     * enterFullScreen records here whether the device list was showing at that moment.
     */
    public static boolean fullScreenRestore = false;
    public ImageView captureButton;
    public ImageView recordButton;
    public ImageView soundButton;
    public ImageView pauseButton;
    public ImageView closeButton;
    public ImageView digitalButton;
    public ImageView backwardButton;
    public ImageView forwardButton;
    public ImageView fullScreenButton;
    private MenuScrollPanel menuScrollPanel;
    private LinearLayout devLayout;
    private RelativeLayout titleLayout;

    /**
     * Measured once, on the first global layout, as the width of the button row; onScrollChanged
     * uses it for the arrow thresholds.
     */
    private int childWidth;
    /**
     * The visible width of the scroll panel, measured at the same time as childWidth.
     */
    private int scrollWidth;
    private ImageView leftPull;
    private ImageView rightPull;
    private ViewTreeObserver layoutObserver;
    /**
     * Written by updateMenuWidth. The local variable of the same name in resizeMenuItems does not
     * touch it.
     */
    public static int menuWidth = 0;
    private PlaybackFragment playbackFragment;
    /**
     * 10dp converted to pixels in onCreateView. Together with endMargin it sets how far the row
     * must scroll before an arrow changes.
     */
    private int startMargin;
    private int endMargin;
    /**
     * This is static, so every instance shares it and the latest onCreateView's view replaces it.
     */
    public static ImageView showDevButton;
    /**
     * Shared with getScreenRatio and updateMenuWidth, where a hidden list in landscape widens both
     * the grid and the menu.
     */
    public static boolean devListHidden = false;
    /**
     * The orientation last handled by onGlobalLayout, compared on each layout pass.
     */
    private int lastOrientation = 0;
    private PagedDragDropGrid windowGrid;

    /**
     * Replaced on every onCreateView. The close button calls it statically, so it must have been
     * created first.
     */
    public static LightController playbackCallback;

    /**
     * Must run after bindViews, because it dereferences the bound views.
     */
    private void setListeners() {
        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        digitalButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        menuScrollPanel.setScrollListener(this);
        showDevButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
    }

    //进入全屏处理
    private void enterFullScreen() {
        // fullScreenRestore becomes the opposite of devListHidden: true when the list was visible
        // before going full screen.
        if (!devListHidden) {
            fullScreenRestore = true;
        } else {
            fullScreenRestore = false;
        }
        fullScreenButton.setImageResource(R.drawable.selector_full_screen_full_playback);
        playbackFragment.setFullScreen(true);
        showDevButton.setVisibility(View.GONE);
        AppState.isFullScreen = true;
        // isFullScreen is set one line earlier, so getScreenRatio returns 1 here. Swapping the two
        // lines would give 0.75 or 0.95.
        AppState.screenRatio = getScreenRatio(getActivity());
        AppState.gridAspectRatio = 0.9;
        // Passing the grid its own layout params again makes it request a new layout with the new
        // ratio.
        windowGrid.setLayoutParams(windowGrid.getLayoutParams());
        playbackFragment.grid.setPendingPage(playbackFragment.currentPage);
        windowGrid.invalidate();
        windowGrid.resetGrid();
        playbackFragment.changeWindowNum(playbackFragment.pageController.getPageSize());
        playbackFragment.refreshPlayingPreviews();

    }

    //初始化menu宽度
    private void updateMenuWidth() {
        // The ratio is 0.95 minus 0.20, unless in landscape with the device list hidden. For a
        // 1280-pixel width this gives 960 with the list shown and 1216 with it hidden. Full screen
        // overrides the result to the whole width.
        AppState.menuWidthInit = true;
        int width = MainActivity.getScreenWidth(getActivity());
        double ratio = 0.95;
        if (AppState.isLandscape) {
            if (devListHidden) {
                ratio -= 0;
            } else {
                ratio -= 0.20;
            }
        } else {
            ratio -= 0.20;
        }
        menuWidth = (int) Math.ceil(width * ratio);
        if (AppState.isFullScreen) {
            menuWidth = width;
        }
    }


    private void bindViews(){
        showDevButton = (ImageView) rootView.findViewById(R.id.menu_show_dev_playback);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.menu_full_screen_playback);
        menuScrollPanel = (MenuScrollPanel) rootView.findViewById(R.id.hscroll_layout);
        leftPull = (ImageView) rootView.findViewById(R.id.leftpull);
        rightPull = (ImageView) rootView.findViewById(R.id.rightpull);
        captureButton = (ImageView) rootView.findViewById(R.id.menu_capture_playback);
        recordButton = (ImageView) rootView.findViewById(R.id.menu_record_playback);
        soundButton = (ImageView) rootView.findViewById(R.id.menu_sound_playback);
        pauseButton = (ImageView) rootView.findViewById(R.id.menu_pause_playback);
        closeButton = (ImageView) rootView.findViewById(R.id.menu_close_playback);
        digitalButton = (ImageView) rootView.findViewById(R.id.menu_digital_playback);
        backwardButton = (ImageView) rootView.findViewById(R.id.menu_backward_playback);
        forwardButton = (ImageView) rootView.findViewById(R.id.menu_forward_playback);
    }

    //按屏幕宽度调整底栏按钮的尺寸
    private void resizeMenuItems() {
        // Each tab is 3/32 of the screen width in landscape and 1/5 in portrait. The row is six
        // tabs wide and each child is 3/5 of a tenth of the screen height, using integer division.
        // For a 1080x1920 portrait screen: tabs of 216, a row of 1296 (wider than the screen, so
        // it scrolls) and a height of 192*3/5 = 115.
        int width = AppState.screenWidth;
        int height = AppState.screenHeight/10;
        Logger.info( "width=" + width);
        int tabWidth=0;
        if(!CommonUtils.isPortrait(getActivity())){
            tabWidth = width * 3 / 32;
        }else{
            tabWidth = width / 5;
        }
        int menuWidth = 6 * tabWidth;

        // The scroll panel's first child is taken to be the row that holds the buttons.
        ViewGroup middleGroup = (ViewGroup) menuScrollPanel.getChildAt(0);
        ViewGroup.LayoutParams params = middleGroup.getLayoutParams();
        params.width = menuWidth;
        middleGroup.setLayoutParams(params);
        int count =middleGroup.getChildCount();
        for(int i=0;i<count ;i++){
            View v=middleGroup.getChildAt(i);
            params = v.getLayoutParams();
            params.width = tabWidth;
            params.height=height*3/5;
            v.setLayoutParams(params);
        }
    }

    private void exitFullScreen() {
        // isFullScreen is cleared before getScreenRatio is called below, so the ratio falls back
        // to 0.75 or 0.95 instead of 1.
        AppState.isFullScreen = false;
        fullScreenButton.setImageResource(R.drawable.selector_bottom_full_screen);
        playbackFragment.setFullScreen(false);
        showDevButton.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        // Both branches set the grid to a 1.25 aspect ratio and a height of 3/4 of the screen
        // height, for example 810 for a 1080-pixel height.
        if (fullScreenRestore) {

            AppState.screenRatio = getScreenRatio(getActivity());
            AppState.gridAspectRatio = 1.25;
            ViewGroup.LayoutParams params = windowGrid.getLayoutParams();
            params.height = AppState.screenHeight  * 3 / 4;
            windowGrid.setLayoutParams(params);
            playbackFragment.grid.setPendingPage(playbackFragment.currentPage);
            windowGrid.invalidate();
            windowGrid.resetGrid();
        } else {
            AppState.isFullScreen = false;
            AppState.screenRatio = getScreenRatio(getActivity());
            AppState.gridAspectRatio = 1.25;
            ViewGroup.LayoutParams params = windowGrid.getLayoutParams();
            params.height = AppState.screenHeight  * 3 / 4;
            windowGrid.setLayoutParams(params);
            playbackFragment.grid.setPendingPage(playbackFragment.currentPage);
            windowGrid.invalidate();
            windowGrid.resetGrid();
        }
        playbackFragment.changeWindowNum(playbackFragment.pageController.getPageSize());
        playbackFragment.refreshPlayingPreviews();
    }

    /**
     * Reverse controls swap the record and sound buttons for the backward and forward buttons.
     * showNormalControls swaps them back.
     */
    public void showReverseControls() {
        recordButton.setVisibility(View.GONE);
        backwardButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.VISIBLE);
    }

    public void showNormalControls() {
        recordButton.setVisibility(View.VISIBLE);
        backwardButton.setVisibility(View.GONE);
        soundButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Clicks are dropped when they come too fast, or while the parent reports isBusy.
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }
        if (playbackFragment == null) {
            playbackFragment = (PlaybackFragment) this.getParentFragment();
        }
        if (PlaybackFragment.isBusy) {
            return;
        }

        switch (v.getId()) {
            case R.id.menu_capture_playback:
                playbackFragment.capture();
                break;
            case R.id.menu_digital_playback:
                // The selected window is mapped to the index used for windowOpened, windowPaused
                // and the cell views.
                int selectedWindow = playbackFragment.windowIndex;
                int index = playbackFragment.getWindowIndex(selectedWindow);
                // This enters zoom only when neither the parent's zoom mode nor the picture-mode
                // zoom is active. Otherwise the else branch leaves zoom.
                if (!playbackFragment.isDigitalZoom() && !mDigitalZoomStart) {
                    if (PlaybackFragment.isPictureMode) {
                        // In picture mode, zoom starts only if the selected window is open. The
                        // window's image is wrapped in a PhotoViewAttacher, the grid shows one
                        // window, and the label is set from the pause state.
                        if (PlaybackFragment.windowOpened.get(index)) {
                            mDigitalZoomStart = true;
                            playbackFragment.grid.resetGridWithScroll(false);
                            RelativeLayout playLayout = (RelativeLayout) playbackFragment.grid.getPageView(playbackFragment.computeWindowIndex(playbackFragment.windowIndex, false));
                            ViewGroup imageHolder = (ViewGroup) playLayout.getChildAt(0);
                            playbackFragment.zoomView = new PhotoViewAttacher((MyImageView) imageHolder.getChildAt(0));
                            playbackFragment.changeWindowNum(1);
                            playbackFragment.setZoomLayout(playbackFragment.cellStore.getCellViews().get(index));
                            digitalButton.setImageResource(R.drawable.btn_live_view_e_pre);
                            playbackFragment.refreshWindows();
                            if (!PlaybackFragment.windowPaused.get(index)) {
                                playbackFragment.setWindowLabel(index, playbackFragment.getString(R.string.playing), playbackFragment.cellStore.getCellViews().get(index), 2);
                            } else {
                                playbackFragment.setWindowLabel(index, playbackFragment.getString(R.string.pause), playbackFragment.cellStore.getCellViews().get(index), 6);
                            }
                        }


                    } else {
                        // In video mode, zoom switches the parent to DigitalZoom with one window,
                        // but only while something is playing or replaying.
                        if (playbackFragment.isPlaying() || playbackFragment.isReplaying()) {
                            playbackFragment.setWindowMode(BaseWindowFragment.WindowMode.DigitalZoom);
                            playbackFragment.changeWindowNum(1);
                            digitalButton.setImageResource(R.drawable.btn_live_view_e_pre);
                        }
                    }

                } else {
                    if (PlaybackFragment.isPictureMode) {
                        resetDigitalZoom(null);
                        playbackFragment.refreshWindows();
                        // Labels are restored for four windows, matching the four-window layout
                        // that resetDigitalZoom returns to.
                        for (int i = 0; i < 4; i++) {
                            if (PlaybackFragment.windowOpened.get(i)) {
                                if (!PlaybackFragment.windowPaused.get(i)) {
                                    playbackFragment.setWindowLabel(i, playbackFragment.getString(R.string.playing), playbackFragment.cellStore.getCellViews().get(i), 2);
                                } else {
                                    playbackFragment.setWindowLabel(i, playbackFragment.getString(R.string.pause), playbackFragment.cellStore.getCellViews().get(i), 6);
                                }
                            }
                        }
                        // The pause button icon is then taken from the selected window's paused
                        // state.
                        if (PlaybackFragment.windowPaused != null) {
                            if (PlaybackFragment.windowPaused.get(index)) {
                                pauseButton.setImageResource(R.drawable.selector_playback_btn_play);
                            } else {
                                pauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
                            }
                        }


                    } else {
                        resetDigitalZoom(null);
                    }


                }
                break;
            case R.id.menu_record_playback:
                playbackFragment.toggleRecording();
                break;
            case R.id.menu_sound_playback:
                playbackFragment.toggleVoice(false);
                break;
            case R.id.menu_pause_playback:
                playbackFragment.togglePause(false);
                break;
            case R.id.menu_close_playback:
                // Close leaves any zoom first. In picture mode it also restores the picture and
                // video buttons and four windows, before the callback and stopAll.
                if (playbackFragment.isDigitalZoom()) {
                    resetDigitalZoom(null);
                }
                if (PlaybackFragment.isPictureMode) {
                    mDigitalZoomStart = false;
                    if (playbackFragment.zoomView != null) {
                        playbackFragment.zoomView.cleanup();
                    }
                    playbackFragment.pictureButton.setVisibility(View.VISIBLE);
                    playbackFragment.videoButton.setVisibility(View.VISIBLE);
                    digitalButton.setImageResource(R.drawable.selector_bottom_dzoom);
                    playbackFragment.changeWindowNum(4);
                }
                // The callback installed in onCreateView does nothing for onCloseWindow.
                playbackCallback.onCloseWindow(false);
                playbackFragment.stopAll(false,true);
                break;
            case R.id.menu_backward_playback:
                playbackFragment.previousPicture();
                break;
            case R.id.menu_forward_playback:
                playbackFragment.nextPicture();
                break;
            case R.id.menu_full_screen_playback:
                if (!AppState.isFullScreen) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
                // After either full-screen switch, the pause icon is refreshed from the selected
                // window's paused state.
                if (PlaybackFragment.windowPaused != null) {
                    if (PlaybackFragment.windowPaused.get(playbackFragment.getWindowIndex(playbackFragment.windowIndex))) {
                        pauseButton.setImageResource(R.drawable.selector_playback_btn_play);
                    } else {
                        pauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
                    }
                }
                break;
            case R.id.menu_show_dev_playback:
                // Hiding the list in landscape raises getScreenRatio from 0.75 to 0.95. The grid
                // is then re-laid and redrawn, and the button icon changes.
                if (!devListHidden) {
                    devListHidden = true;
                    devLayout.setVisibility(View.GONE);
                    windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                    playbackFragment.grid.setPendingPage(playbackFragment.currentPage);
                    playbackFragment.grid.resetGrid();
                    AppState.screenRatio = getScreenRatio(getActivity());
                    windowGrid.invalidate();
                    showDevButton.setImageResource(R.drawable.selector_show_device_list);
                } else {
                    devListHidden = false;
                    devLayout.setVisibility(View.VISIBLE);
                    windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                    playbackFragment.grid.setPendingPage(playbackFragment.currentPage);
                    AppState.screenRatio = getScreenRatio(getActivity());
                    windowGrid.invalidate();
                    showDevButton.setImageResource(R.drawable.btn_live_view_device_pre);
                }
                // Previews are refreshed after either list change, so they fit the new grid size.
                playbackFragment.refreshPlayingPreviews();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.playback_bottom_menu, container, false);// Inflate the layout for this fragment
        // Both margins are 10dp; if that converts to 30 pixels, each margin is 30 pixels.
        startMargin = dpToPx(getActivity(), 10);
        endMargin = dpToPx(getActivity(), 10);
        bindViews();
        setListeners();
        // onGlobalLayout runs on every layout pass of the panel, until onDestroyView removes it.
        layoutObserver = menuScrollPanel.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(this);
        // The parent must be a PlaybackFragment. The title and device layouts are looked up in the
        // activity; the grid in the parent's view, as the hidden preview holds a gv_windows too.
        playbackFragment = (PlaybackFragment) getParentFragment();
        titleLayout=(RelativeLayout)playbackFragment.getActivity().findViewById(R.id.rl_playback_title);
        windowGrid=(PagedDragDropGrid)playbackFragment.getView().findViewById(R.id.gv_windows);
        devLayout=(LinearLayout)playbackFragment.getActivity().findViewById(R.id.rl_playback_dev);
        // 回放界面通过此回调更新底栏按钮状态
        playbackCallback = new LightController() {

            @Override
            public void resetMode(BaseWindowFragment.WindowMode mode) {
                // The parent calls these methods to keep the toolbar in step with its own state.
                resetDigitalZoom(mode);
            }

            @Override
            public void onCloseWindow(boolean pause) {
            }

            @Override
            public void onPauseChanged(boolean pause) {
                // While playing, the button shows the pause icon; while paused, it shows the play
                // icon.
                if (!pause) {
                    pauseButton.setImageResource(R.drawable.selector_btn_pause);
                } else {
                    pauseButton.setImageResource(R.drawable.selector_btn_play);
                }
            }

            @Override
            public void setRecordingState(boolean recording) {
                if (recording) {
                    recordButton.setImageResource(R.drawable.btn_live_view_record_pre);
                } else {
                    recordButton.setImageResource(R.drawable.btn_live_view_record);
                }
            }

            @Override
            public void setVoiceState(boolean open) {
                if (open) {
                    soundButton.setImageResource(R.drawable.selector_btn_open_sound);
                } else {
                    soundButton.setImageResource(R.drawable.selector_btn_close_sound);
                }

            }

            @Override
            public void onExitFullScreen() {
                exitFullScreen();
            }
        };
        // The parent keeps the same callback object that the static field holds.
        playbackFragment.setLightController(playbackCallback);
        return rootView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // The first layout pass only records the row width, the panel width and the current
        // orientation.
        if (childWidth == 0) {
            childWidth = menuScrollPanel.getChildAt(0).getWidth();
            scrollWidth = menuScrollPanel.getWidth();
            lastOrientation = MainActivity.getOrientation(getActivity());
        }
        // It acts only when rotated into landscape while playbackMode is set. lastOrientation is
        // updated only inside that branch, so turning to portrait leaves the old value in place.
        if (lastOrientation != MainActivity.getOrientation(getActivity())) {
            if (AppState.isLandscape) {
                if (AppState.playbackMode) {
                    // The menu width, the screen ratio and the grid page are recomputed, then the
                    // grid is re-laid and the previews refreshed.
                    updateMenuWidth();
                    lastOrientation = MainActivity.getOrientation(getActivity());
                    AppState.screenRatio = getScreenRatio(getActivity());
                    playbackFragment.grid.setPendingPage(playbackFragment.grid.getCurrentPage());
                    windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                    windowGrid.invalidate();
                    playbackFragment.refreshPlayingPreviews();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer asked afresh: the one stored at creation is merged into the window's.
        menuScrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Full screen is reapplied on resume in landscape. fullScreenRestore is recomputed from
        // the current devListHidden.
        if (AppState.isLandscape) {
            if (AppState.isFullScreen) {
                Logger.info( "fullscreen");
                enterFullScreen();
            }
        }
    }

    /**
     * Gives the fraction of the screen width the window grid uses: 0.95, less 0.20 unless in
     * landscape with the device list hidden, and 1 in full screen. For example, landscape with the
     * list shown gives 0.75. The rule matches updateMenuWidth, except for the full-screen
     * override.
     */
    public static double getScreenRatio(Context context) {
        double ratio = 0.95;
        if (AppState.isLandscape) {
            if (devListHidden) {
                ratio -= 0;
            } else {
                ratio -= 0.20;
            }
        } else {
            ratio -= 0.20;
        }
        if (AppState.isFullScreen) {
            ratio = 1;
        }
        return ratio;
    }

    public int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    /**
     * In video mode, the toolbar is restyled and four windows restored only if the parent accepts
     * the switch to Other. In picture mode, this acts only when a picture zoom was started. There
     * it releases the zoom view and brings back four windows and the picture and video buttons.
     */
    public void resetDigitalZoom(BaseWindowFragment.WindowMode mode) {
        if (!PlaybackFragment.isPictureMode) {
            if (playbackFragment.setWindowMode(BaseWindowFragment.WindowMode.Other)) {
                if (!PlaybackFragment.isPictureMode) {
                    digitalButton.setImageResource(R.drawable.selector_bottom_dzoom);
                    playbackFragment.changeWindowNum(4);
                }
            }
        } else {
            if (mDigitalZoomStart) {
                playbackFragment.zoomView.cleanup();
                mDigitalZoomStart = false;
                playbackFragment.changeWindowNum(4);
                playbackFragment.pictureButton.setVisibility(View.VISIBLE);
                playbackFragment.videoButton.setVisibility(View.VISIBLE);
                digitalButton.setImageResource(R.drawable.selector_bottom_dzoom);
            }
        }
    }

    @Override
    public void onScrollChanged(int x) {
        // The buttons are resized on every scroll event. In landscape both arrows stay hidden.
        resizeMenuItems();
        if(!CommonUtils.isPortrait(getActivity())){
            leftPull.setVisibility(View.GONE);
            rightPull.setVisibility(View.GONE);
        }else{
            // In portrait, with 30-pixel margins, a 1296-pixel row and a 1080-pixel panel, the
            // limit is 1296-1080-30 = 186. An x below 30 shows only the right arrow, 30 to 186
            // shows both, and above 186 shows only the left.
            if (x == 0) {
                leftPull.setVisibility(View.GONE);
                rightPull.setVisibility(View.VISIBLE);
            } else if (x < startMargin) {
                leftPull.setVisibility(View.GONE);
                rightPull.setVisibility(View.VISIBLE);
            } else if (x >= startMargin && x <= childWidth - scrollWidth - endMargin) {
                leftPull.setVisibility(View.VISIBLE);
                rightPull.setVisibility(View.VISIBLE);
            } else if (x > childWidth - scrollWidth - endMargin) {
                leftPull.setVisibility(View.VISIBLE);
                rightPull.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true consumes every touch event passed to this listener.
        return true;
    }
}
