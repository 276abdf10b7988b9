/*
 * Drives the bottom control bar of the live preview screen and passes its buttons on to the parent
 * PreviewFragment, which does the playback work. onCreateView must run first. It measures the
 * screen, inflates the bar, finds the device list, PTZ panel, window grid and page indicator in
 * the host activity, and builds the LightController through which PreviewFragment updates the
 * icons here. Layout state lives in static flags of this class (isDeviceListShown,
 * isPtzPanelShown, isSidePanelHidden and the two "was" flags) and in AppState; the full-screen,
 * PTZ, digital zoom and device-list buttons rewrite them and then take AppState.previewScale from
 * getPreviewScale. The collect button opens a chain of dialogs that saves either the selected
 * window's device into a folder or the current view under a name.
 */
package com.taltalia.eyehd.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.spcprocloudhd.eyehd.R;

import app.common.AppState;
import app.client.core.common.LightMode;
import app.db.ActivityCleanup;
import app.executor.ExecutorManager;
import lib.sdk.app.listener.ScrollListener;
import app.listener.callback.LightController;
import app.model.Device;
import app.core.main.model.FolderInfo;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AlarmOutput;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.MenuScrollPanel;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as four listeners: global layout of menuScrollPanel for measuring, click for the bar
 * buttons and the collect dialog icons, touch for the add and reduce buttons inside the focus
 * popups, and ScrollListener for the pull arrows of the scrolling menu.
 */
public class BottomMenuPanel extends BaseFrg
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener,
            View.OnTouchListener, ScrollListener {
    /**
     * Set by enterFullScreen from isPtzPanelShown, so restoreNormalLayout can tell whether the PTZ
     * panel was open before full screen.
     */
    public static boolean wasPtzPanelShown = false;
    /**
     * True while the device list panel is visible, and it starts true. Read by enterFullScreen,
     * the cloud and device-list buttons and the collect dialog placement. Being static, the value
     * is shared by every instance and outlives fragment recreation.
     */
    public static boolean isDeviceListShown = true;
    /**
     * Static button fields are reassigned by initViews on each onCreateView, so they point at the
     * views of the most recently created panel.
     */
    public static ImageView captureButton;
    public static ImageView showDevListButton;
    public static ImageView fullScreenButton;
    public static ImageView addToCollectButton;
    public static ImageView cloudButton;
    /**
     * Instance button field, also found in initViews; onClick, enterFullScreen,
     * restoreNormalLayout and the LightController swap its icon between the normal and "_full"
     * variants.
     */
    public ImageView digitalZoomButton;
    public ImageView smartLightButton;
    /**
     * Two paths share this flag. enterFullScreen stores whether the device list was open, and the
     * cloud button stores whether the list was open when the PTZ panel opened, so leaving either
     * mode can put the list back.
     */
    public static boolean wasDeviceListShown = false;
    /**
     * Count whose icon is highlighted; 4 matches the icon set in bindClickListeners.
     * changeWindowCount and setWindowCountIcons both return early when asked for this same value.
     */
    public static int windowCount = 4;
    /**
     * isSidePanelHidden feeds getPreviewScale, computePreviewMaxHeight and adjustMenuItemWidth;
     * true means no side panel takes width, which widens the preview and the menu items.
     */
    public static boolean isPtzPanelShown = false, isSidePanelHidden = false;
    /**
     * Written only by computePreviewMaxHeight, in pixels.
     */
    public static int previewMaxHeight = 0;
    /**
     * Longer screen side in pixels, set in onCreateView; the PTZ panel is given a fifth of it as
     * its width.
     */
    private static int screenLongSide;
    /**
     * Created in onCreateView after the views are bound. The window count buttons and the
     * full-screen switches call it directly, and PreviewFragment receives it through
     * setLightController.
     */
    private LightController previewListener;

    private LinearLayout devListLayout;
    private LinearLayout cloudLayout;
    private LinearLayout imageViewLayout;
    private LinearLayout secondHomeLayout;

    private RelativeLayout functionLayout;
    private RelativeLayout indicatorLayout;
    private PagedDragDropGrid windowGrid;
    private MenuScrollPanel menuScrollPanel;
    private CheckBox nearFocusCheck;
    private CheckBox focalLengthCheck;
    private CheckBox apertureCheck;
    private ImageView oneWindowButton;
    private ImageView fourWindowButton;
    private ImageView nineWindowButton;
    private ImageView sixteenWindowButton;
    public ImageView recordButton;
    public ImageView soundButton;
    public ImageView talkButton;
    public ImageView streamButton;
    public ImageView alarmOutputButton;
    public ImageView corridorModeButton;
    private ImageView allPlayButton;
    private ImageView allCloseButton;
    private ImageView addZoomButton;
    private ImageView reduceZoomButton;
    private ImageView channelCollectIcon;
    private ImageView pictureCollectIcon;
    private ImageView leftPullButton;
    private ImageView rightPullButton;

    /**
     * Device picked by onCollectChannelClick. The folder list tap handler adds it to the tapped
     * folder, so it has to be set before the folder dialog opens.
     */
    private Device selectedDevice;
    /**
     * Widths in pixels of the menu content and of the scroll view. They are measured on the first
     * layout pass that reports a nonzero content width, and onScrollChanged compares the scroll
     * offset against their difference.
     */
    private int childWidth;
    private int scrollViewWidth;
    /**
     * Scroll offset thresholds for the pull arrows, both 10 dp converted to pixels in
     * onCreateView.
     */
    private int leftMargin;
    private int rightMargin;
    /**
     * Inflated bar layout; its height is set to a tenth of screenShortSide in full screen and to a
     * twentieth otherwise.
     */
    private View rootView;
    /**
     * Parent fragment. onCreateView, bindClickListeners, onClick and onTouch assign it from
     * getParentFragment when it is null, so the parent has to be a PreviewFragment.
     */
    private PreviewFragment previewFragment;
    /**
     * The focus popup currently in use, or null before the first one. showPopupWindow replaces it,
     * and onStop and dismissPopup close it.
     */
    private PopupWindow popupWindow;

    /**
     * Folder picker dialog, opened from the channel icon of collectDialog; the handlers that
     * finish a collect dismiss both dialogs.
     */
    private Dialog collectFolderDialog;
    /**
     * Small dialog with the channel and picture icons, rebuilt on each click of the collect
     * button.
     */
    private Dialog collectDialog;
    /**
     * Observer of menuScrollPanel on which onCreateView registers this panel for global layout
     * callbacks.
     */
    private ViewTreeObserver treeObserver;

    /**
     * Reused one-element list handed to ActivityCleanup.addDevices; it is cleared before each add.
     */
    private List<Device> selectedFolderDevices = new ArrayList<>();
    /**
     * The stream type shown on the stream button. It is 1 at start, updated by
     * setStreamType, and replayed on every full screen switch.
     */
    private int streamType = 1;
    /**
     * True while the vertical PTZ menu is open in full screen. enterFullScreen sets it when
     * entering in PTZ mode, and the cloud button toggles it.
     */
    private boolean isFullScreenPtzShown = false;

    /**
     * Builds a new popup for one of three focus layouts, replacing and closing any earlier one;
     * showZoomPopup then shows it.
     */
    private void showPopupWindow(int layoutRes) {
        // One popup layout per focus toggle. Its add and reduce buttons are wired to onTouch, so
        // pressing and releasing them drives onPtzButton.
        popupView = LayoutInflater.from(getActivity()).inflate(layoutRes, null);
        switch (layoutRes) {
            case R.layout.pop_aperture:
                addZoomButton = (ImageView) popupView.findViewById(R.id.add_aperture);
                reduceZoomButton = (ImageView) popupView.findViewById(R.id.reduce_aperture);
                break;
            case R.layout.pop_focus_length:
                addZoomButton = (ImageView) popupView.findViewById(R.id.add_focal_length);
                reduceZoomButton = (ImageView) popupView.findViewById(R.id.reduce_focal_length);
                break;
            case R.layout.pop_nearfocus:
                addZoomButton = (ImageView) popupView.findViewById(R.id.add_focus);
                reduceZoomButton = (ImageView) popupView.findViewById(R.id.reduce_focus);
                break;
            default:
                break;
        }
        addZoomButton.setOnTouchListener(this);
        reduceZoomButton.setOnTouchListener(this);

        // Closing the old popup before the field is overwritten leaves no popup on screen without
        // a reference to it. Its dismiss listener unchecks all three focus checkboxes.
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
        // Width is five eighths of AppState.screenWidth, computed as a float and truncated: 1920
        // px gives 1920 * 5 / 8.0 = 1200 px. Height wraps the content.
        int width = (int) (AppState.screenWidth * 5 / 8.0f);
        popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setupPopup works on the popupWindow field, so it has to come after the popup is created.
        setupPopup();
        // Unchecking all three boxes on any dismiss means a later check fires
        // checkedChangeListener again. A box left checked would not react to being checked again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                nearFocusCheck.setChecked(false);
                apertureCheck.setChecked(false);
                focalLengthCheck.setChecked(false);
            }
        });
    }

    /**
     * Finds the four window count buttons and wires every bar button. initViews must have run
     * first, because the other button fields are used here.
     */
    private void bindClickListeners() {
        // Icons start with the four-window icon highlighted, matching the initial windowCount of
        // 4.
        oneWindowButton = (ImageView) rootView.findViewById(R.id.bt_one_main);
        oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
        fourWindowButton = (ImageView) rootView.findViewById(R.id.bt_four_main);
        fourWindowButton.setImageResource(R.drawable.btn_live_view_4_pre);
        nineWindowButton = (ImageView) rootView.findViewById(R.id.bt_nine_main);
        nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
        sixteenWindowButton = (ImageView) rootView.findViewById(R.id.bt_sixteen_main);
        sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);

        RadioGroup windowGroup = (RadioGroup) rootView.findViewById(R.id.window_group);
        // Clicks during a drag of a preview window are dropped. Otherwise the count goes through
        // previewListener.changeWindowCount, which updates windowCount, the grid and the four
        // icons together.
        oneWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewFragment.dragging) {
                    return;
                }
                previewListener.changeWindowCount(1);
            }
        });
        fourWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewFragment.dragging) {
                    return;
                }
                previewListener.changeWindowCount(4);
            }
        });
        nineWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewFragment.dragging) {
                    return;
                }
                previewListener.changeWindowCount(9);
            }
        });
        sixteenWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewFragment.dragging) {
                    return;
                }
                previewListener.changeWindowCount(16);
            }
        });

        // These buttons all go to onClick, which dispatches on the view id.
        allPlayButton.setOnClickListener(this);
        allCloseButton.setOnClickListener(this);

        // onScrollChanged then resizes the menu items and shows or hides the pull arrows on each
        // scroll.
        menuScrollPanel.setScrollListener(this);

        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        talkButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);
        digitalZoomButton.setOnClickListener(this);
        smartLightButton.setOnClickListener(this);
        showDevListButton.setOnClickListener(this);
        addToCollectButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        streamButton.setOnClickListener(this);
        alarmOutputButton.setOnClickListener(this);
        corridorModeButton.setOnClickListener(this);

        // Normally set in onCreateView already; this only covers a call made before that.
        if (previewFragment == null) {
            previewFragment = (PreviewFragment) getParentFragment();
        }
        // When reached from onCreateView, previewListener is not yet assigned here; onCreateView
        // calls setLightController again after building it.
        previewFragment.setLightController(previewListener);

    }

    /**
     * Switches the bar into full-screen form. It records which side panels were open, hides the
     * window count and device list buttons, swaps icons to their "_full" variants, sets the
     * AppState full-screen values, resizes the bar and grid, and replays stream type and light
     * mode so those icons follow. onResume also calls it when AppState still records full screen.
     */
    private void enterFullScreen() {
        // CENTER_IN_PARENT centers the scrolling menu in the taller bar; restoreNormalLayout
        // clears the rule.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuScrollPanel.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        menuScrollPanel.setLayoutParams(layoutParams);
        // Removing and re-adding both buttons puts cloudButton before fullScreenButton at the end
        // of imageViewLayout; restoreNormalLayout re-adds them in the reverse order.
        imageViewLayout.removeView(fullScreenButton);
        imageViewLayout.removeView(cloudButton);
        imageViewLayout.addView(cloudButton);
        imageViewLayout.addView(fullScreenButton);

        // wasDeviceListShown and wasPtzPanelShown record whether the device list and the PTZ
        // panel were open, so restoreNormalLayout can bring them back.
        if (isDeviceListShown) {
            showDevListButton.setVisibility(View.GONE);
            wasDeviceListShown = true;
        } else {
            wasDeviceListShown = false;
        }

        if (isPtzPanelShown) {
            cloudLayout.setVisibility(View.GONE);
            wasPtzPanelShown = true;
        } else {
            wasPtzPanelShown = false;
        }

        // In PTZ mode the vertical menu opens in its all-windows mode, which the cloud button
        // later toggles through isFullScreenPtzShown.
        if (isPtzState()) {
            previewFragment.verticalMenu.setAllWindowsMode(true);
        } else {
            previewFragment.verticalMenu.setAllWindowsMode(false);
        }

        previewFragment.switchFullScreen(true);

        // The window count and device list buttons are not offered in full screen. allPlayButton
        // and allCloseButton stay hidden, because setEnabled changes them only outside full
        // screen.
        oneWindowButton.setVisibility(View.GONE);
        fourWindowButton.setVisibility(View.GONE);
        nineWindowButton.setVisibility(View.GONE);
        sixteenWindowButton.setVisibility(View.GONE);
        allPlayButton.setVisibility(View.GONE);
        allCloseButton.setVisibility(View.GONE);
        showDevListButton.setVisibility(View.GONE);

        alarmOutputButton.setImageResource(R.drawable.selector_bottom_alarmoutput_full);
        captureButton.setImageResource(R.drawable.selector_bottom_capture_full);
        recordButton.setImageResource(R.drawable.selector_playback_btn_record_full);
        talkButton.setImageResource(R.drawable.selector_playback_btn_talk_full);
        soundButton.setImageResource(R.drawable.selector_bottom_sound_full);
        digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom_full);
        allPlayButton.setImageResource(R.drawable.selector_bottom_window_all_play_full);
        allCloseButton.setImageResource(R.drawable.selector_bottom_window_all_close_full);
        cloudButton.setImageResource(R.drawable.selector_bottom_cloud_full);
        fullScreenButton.setImageResource(R.drawable.selector_full_screen_fulll);
        addToCollectButton.setImageResource(R.drawable.selector_add_to_collect_full);
        // Display mode 0 shows the tile icon and 1 the corridor icon; the corridor button toggles
        // between the two modes.
        if (previewFragment.getDisplayMode() == 0) {
            corridorModeButton.setImageResource(R.drawable.selector_bottom_tilemode_full);
        } else {
            corridorModeButton.setImageResource(R.drawable.selector_bottom_corridormode_full);
        }

        // This must come before getPreviewScale, which returns 1.0 only while
        // AppState.isFullScreen is true. In the reverse order the scale would be computed for the
        // normal layout.
        AppState.isFullScreen = true;
        AppState.previewScale = BottomMenuPanel.getPreviewScale(getActivity());
        // 0.9 in full screen, against 1.025 in restoreNormalLayout.
        AppState.previewRatio = 0.9D;
        // Setting the grid's own layout params again requests a new layout, so the grid is
        // measured with the new scale.
        windowGrid.setLayoutParams(windowGrid.getLayoutParams());

        // The current page is stored as pending before resetGridWithScroll; the same pair comes
        // before the grid resets elsewhere in this class.
        windowGrid.setPendingPage(windowGrid.getCurrentPage());
        windowGrid.resetGridWithScroll(true);

        // The grid stops scrolling between pages while PTZ or digital zoom holds a single window.
        if (isPtzState() || isDigitalZoomState()) {
            windowGrid.setScrollAble(false);
        }

        ViewGroup.LayoutParams menuParams = PreviewFragment.menuContainer.getLayoutParams();
        // The bar is a tenth of the short side in full screen: 1080 px gives 108 px, against 1080
        // / 20 = 54 px in the normal layout.
        menuParams.height = screenShortSide / 10;
        PreviewFragment.menuContainer.setLayoutParams(menuParams);
        ViewGroup.LayoutParams rootLayoutParams = rootView.getLayoutParams();
        rootLayoutParams.height = screenShortSide / 10;
        rootView.setLayoutParams(rootLayoutParams);

        windowGrid.invalidate();

        indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());

        // Entering in PTZ mode opens the full-screen PTZ menu, so the cloud button shows its
        // pressed icon and isFullScreenPtzShown becomes true.
        if (isPtzState()) {
            cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
            isFullScreenPtzShown = true;
        } else if (isDigitalZoomState()) {
            digitalZoomButton.setImageResource(R.drawable.btn_live_view_e_pre);
        }

        // setStreamType picks icons by AppState.isFullScreen, so calling it again after the flag
        // is set swaps the stream icon to the full-screen variant.
        previewListener.setStreamType(streamType);
        // Replays the current light mode to get its full-screen icon. Because changed is true,
        // each replay also resends the light command to the device.
        switch (previewFragment.getLightMode()) {
            case SMARTLIGHT_OFF:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_OFF, true);
                break;
            case SMARTLIGHT_MANUAL:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_MANUAL, true);
                break;
            case SMARTLIGHT_AUTO:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_AUTO, true);
                break;
            default:
                break;
        }

        // getPlayView is called for each key in playerCores after the relayout.
        Iterator<Integer> iterator = previewFragment.playerCores.keySet().iterator();
        while (iterator.hasNext()) {
            previewFragment.getPlayView(iterator.next());
        }
    }

    /**
     * Asks for a name for the current view, suggesting one based on the saved names. On OK it
     * stores the name and saves the device settings under it.
     */
    private void showPictureNameDialog() {
        // The first child of the input layout must be the EditText.
        LinearLayout inputLayout = (LinearLayout) getInflater().inflate(R.layout.input, null);
        final EditText editText = (EditText) inputLayout.getChildAt(0);
        ArrayList<String> picNames = new ArrayList<>();
        // Saved picture names come back from AppSettings as one serialized list; null means none
        // are stored yet.
        ArrayList<String> preNames = (ArrayList<String>) AppSettings.getInstance(getActivity())
                .deserialize(AppSettings.getInstance(getActivity()).getPictureNames());

        if (preNames != null) {
            picNames = preNames;
            // Suggest the next free "My View N" name
            int maxIndex = -1;
            for (int i = 0; i < picNames.size(); i++) {
                String picName = picNames.get(i);
                // matches() has to cover the whole string, so "My View 3" counts but "My View 3
                // copy" and "my view 3" do not. Nine digits at most keep the number and the one
                // after it in int range; a longer number does not count.
                if (picName.matches("My View \\s*\\d{1,9}\\s*")) {
                    // substring(7) drops the seven characters of "My View" and trim() strips the
                    // spaces around the number, so "My View  12 " gives "12" and then 12.
                    int index = Integer.parseInt(picName.substring(7).trim());
                    if (maxIndex <= index) {
                        maxIndex = index;
                    }
                }
            }
            // maxIndex stays -1 when no saved name matches. Example: "My View 2" and "My View 7"
            // give 7, so "My View 8" is suggested; with no match the text is "My View 0".
            if (-1 != maxIndex) {
                editText.setText("My View " + (maxIndex + 1));
            } else {
                editText.setText("My View 0");
            }
        } else {
            editText.setText("My View 0");
        }
        pictureNameDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.preview_input_pic_name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so a name the user typed replaces the
                        // suggestion.
                        String picName = editText.getText().toString();
                        // setDialogShowing(false) keeps the dialog open after the button press, so
                        // the user can correct the name.
                        if (TextUtils.isEmpty(picName)) {
                            setDialogShowing(pictureNameDialog, false);
                            showToast(getString(R.string.preview_collect_pic_name_empty));
                        } else {
                            // The list is read again here instead of reusing the one from dialog
                            // creation, so names saved since then are checked too.
                            ArrayList<String> picNames = new ArrayList<>();
                            ArrayList<String> preFolderNames = (ArrayList<String>) AppSettings.getInstance(getActivity())
                                    .deserialize(AppSettings.getInstance(getActivity()).getPictureNames());
                            if (preFolderNames != null) {
                                picNames = preFolderNames;
                            }
                            // The comparison is exact and case-sensitive, so "my view 1" and "My
                            // View 1" count as different names.
                            boolean isContain = containsName(picName, picNames);
                            if (!isContain) {
                                picNames.add(picName);
                                AppSettings.getInstance(getActivity())
                                        .setPictureNames(AppSettings.getInstance(getActivity()).serialize(picNames));
                                // The name list is saved to AppSettings first, then
                                // previewFragment.saveDeviceSettings stores the settings under the
                                // same name.
                                previewFragment.saveDeviceSettings(picName);
                                // In list mode 3 the device list area is replaced with a new
                                // CollectPictureListFragment, so it shows the new entry.
                                if (PreviewFragment.listMode == 3) {
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    CollectPictureListFragment pictureListFragment = new CollectPictureListFragment();
                                    transaction.replace(R.id.ll_dev_list_fragment, pictureListFragment);
                                    transaction.commit();
                                }
                                // setDialogShowing(true) undoes any earlier false so the dialog
                                // closes after the button press; collectDialog is closed as well.
                                setDialogShowing(pictureNameDialog, true);
                                collectDialog.dismiss();
                                showToastResource(R.string.operation_success);
                            } else {
                                setDialogShowing(pictureNameDialog, false);
                                showToast(getString(R.string.favorite_exists));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also clears the keep-open state left by a rejected name, then
                        // closes collectDialog.
                        setDialogShowing(pictureNameDialog, true);
                        collectDialog.dismiss();
                    }
                })
                .setView(inputLayout)
                .create();
        pictureNameDialog.getWindow().setGravity(Gravity.CENTER);
        pictureNameDialog.show();
    }

    /**
     * Linear scan with String.equals; an empty list returns false. newName must not be null.
     */
    private boolean containsName(String newName, ArrayList<String> preFolderNames) {
        boolean isContain = false;
        for (int i = 0; i < preFolderNames.size(); i++) {
            if (newName.equals(preFolderNames.get(i))) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Lists the saved folders in a centered dialog. Tapping a folder saves selectedDevice into it,
     * a long press offers deletion, and the add icon asks for a new folder name.
     */
    private void showCollectFolderDialog() {
        // Folders are reloaded on each call, so reopening after an add or a delete shows the
        // change.
        folderList = ActivityCleanup.getInstance(getActivity()).getFolders();
        // folderNames keeps the order of folderList, so a list position maps to the same folder.
        String[] folderNames = new String[folderList.size()];
        for (int i = 0; i < folderList.size(); ++i) {
            folderNames[i] = folderList.get(i).getName();
        }
        LinearLayout folderLayout = (LinearLayout) getInflater().inflate(R.layout.collect_dialog, null);
        ImageView addFolderIcon = (ImageView) folderLayout.findViewById(R.id.iv_collect_title_addfolder);
        TextView cancelButton = (TextView) folderLayout.findViewById(R.id.cancel_collect);

        // Cancel closes both the folder picker and the collect dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectFolderDialog.dismiss();
                collectDialog.dismiss();
            }
        });
        addFolderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderNameDialog();
            }
        });

        final ListView listView = (ListView) folderLayout.findViewById(R.id.collect_folder_list);
        setupFolderList(listView,folderNames);
        // A CustomDialogTheme dialog, wrap_content in both directions and centered.
        collectFolderDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        collectFolderDialog.setContentView(folderLayout);
        Window window = collectFolderDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        collectFolderDialog.show();
    }

    /**
     * Asks for a new folder name. On success it closes the collect dialogs and reopens the folder
     * picker, so the new folder appears.
     */
    private void showFolderNameDialog() {
        LinearLayout linearLayout = (LinearLayout) getInflater().inflate(R.layout.input, null);
        // The first child of the input layout must be the EditText.
        final EditText nameView = (EditText) linearLayout.getChildAt(0);
        folderNameDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.preview_input_pic_name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = nameView.getText().toString();
                        // An empty name keeps the dialog open and shows a message.
                        if (TextUtils.isEmpty(folderName)) {
                            setDialogShowing(folderNameDialog, false);
                            showToast(getString(R.string.favorite_empty));
                        } else {
                            // 0: the folder already exists, 1: the folder was created
                            int result = ActivityCleanup.getInstance(getActivity()).addFolder(folderName);
                            // After a rejected name the dialog stays open. A result other than 0
                            // or 1 shows nothing, and the dialog closes.
                            if (result == 0) {
                                Toast.makeText(getActivity(), getString(R.string.favorite_exists), Toast.LENGTH_SHORT).show();
                                setDialogShowing(folderNameDialog, false);
                            } else if (result == 1) {
                                collectFolderDialog.dismiss();
                                collectDialog.dismiss();
                                showCollectFolderDialog();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel resets mShowing to true, so the button's dismiss takes effect
                        // even after a rejected name left it false.
                        setDialogShowing(folderNameDialog, true);
                    }
                })
                .setView(linearLayout)
                .create();
        folderNameDialog.getWindow().setGravity(Gravity.CENTER);
        folderNameDialog.show();
    }

    /**
     * Leaves full screen. It reverses the button order, restores the window count and device list
     * buttons and the normal icons, and sets AppState back to the normal scale, ratio 1.025 and
     * bar height. It reopens the PTZ panel in PTZ mode and replays stream type and light mode. The
     * LightController's onExitFullScreen also calls it.
     */
    private void restoreNormalLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuScrollPanel.getLayoutParams();
        // A value of 0 clears the CENTER_IN_PARENT rule that enterFullScreen added.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        menuScrollPanel.setLayoutParams(layoutParams);
        // fullScreenButton is re-added before cloudButton, the normal order and the opposite of
        // enterFullScreen.
        imageViewLayout.removeView(fullScreenButton);
        imageViewLayout.removeView(cloudButton);
        imageViewLayout.addView(fullScreenButton);
        imageViewLayout.addView(cloudButton);

        previewFragment.switchFullScreen(false);

        oneWindowButton.setVisibility(View.VISIBLE);
        fourWindowButton.setVisibility(View.VISIBLE);
        nineWindowButton.setVisibility(View.VISIBLE);
        sixteenWindowButton.setVisibility(View.VISIBLE);
        showDevListButton.setVisibility(View.VISIBLE);
        allCloseButton.setVisibility(View.VISIBLE);

        alarmOutputButton.setImageResource(R.drawable.selector_bottom_alarmoutput);
        fullScreenButton.setImageResource(R.drawable.selector_bottom_full_screen);
        captureButton.setImageResource(R.drawable.selector_bottom_capture);
        recordButton.setImageResource(R.drawable.selector_playback_btn_record);
        talkButton.setImageResource(R.drawable.selector_playback_btn_talk);
        soundButton.setImageResource(R.drawable.selector_bottom_sound);
        digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
        allPlayButton.setImageResource(R.drawable.selector_bottom_window_all_play);
        allCloseButton.setImageResource(R.drawable.selector_bottom_window_all_close);
        cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
        addToCollectButton.setImageResource(R.drawable.selector_add_to_collect);
        if (previewFragment.getDisplayMode() == 0) {
            corridorModeButton.setImageResource(R.drawable.selector_bottom_tilemode);
        } else {
            corridorModeButton.setImageResource(R.drawable.selector_bottom_corridormode);
        }
        // The page is stored as pending before the grid is reset below.
        windowGrid.setPendingPage(windowGrid.getCurrentPage());
        // The grid and indicator are re-laid out here when the device list was closed before full
        // screen or digital zoom is active; the branch below re-lays them out when a side panel
        // was open.
        if (!wasDeviceListShown || isDigitalZoomState()) {
            windowGrid.setLayoutParams(windowGrid.getLayoutParams());
            indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
        }

        ViewGroup.LayoutParams menuLayoutParam;
        ViewGroup.LayoutParams rootLayoutParam;
        // Both branches clear AppState.isFullScreen before calling getPreviewScale, which would
        // otherwise still return 1.0. Example: with isSidePanelHidden false and the layout not
        // locked, the scale comes back as about 0.75.
        if (wasPtzPanelShown || wasDeviceListShown) {
            AppState.isFullScreen = false;
            AppState.previewScale = getPreviewScale(getActivity());
            AppState.previewRatio = 1.025D;

            windowGrid.setLayoutParams(windowGrid.getLayoutParams());
            indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());

            rootLayoutParam = rootView.getLayoutParams();
            // With a side panel open, the root height is set to a twentieth of the short side
            // here; it is set again to the same value after the branch.
            rootLayoutParam.height = screenShortSide / 20;
            rootView.setLayoutParams(rootLayoutParam);

            windowGrid.invalidate();
            windowGrid.resetGridWithScroll(true);

            // isPtzPanelShown goes back to true and the PTZ icon is restored; the panel itself is
            // shown below only if PTZ mode is active.
            if (wasPtzPanelShown) {
                cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
                isPtzPanelShown = true;
            }
        } else {
            AppState.isFullScreen = false;
            AppState.previewScale = getPreviewScale(getActivity());
            AppState.previewRatio = 1.025D;
            windowGrid.invalidate();
            windowGrid.resetGridWithScroll(true);
        }

        // The bar shrinks to a twentieth of the short side: 1080 px gives 54 px, half the
        // full-screen height.
        menuLayoutParam = PreviewFragment.menuContainer.getLayoutParams();
        menuLayoutParam.height = screenShortSide / 20;
        PreviewFragment.menuContainer.setLayoutParams(menuLayoutParam);
        rootLayoutParam = rootView.getLayoutParams();
        rootLayoutParam.height = screenShortSide / 20;
        rootView.setLayoutParams(rootLayoutParam);

        // In PTZ mode the PTZ panel comes back and the device list is hidden. wasDeviceListShown
        // is set true, so a later cloud click that closes the PTZ panel reopens the device list.
        if (isPtzState()) {
            isSidePanelHidden = false;
            AppState.previewScale = getPreviewScale(getActivity());
            AppState.previewRatio = 1.025D;
            windowGrid.setLayoutParams(windowGrid.getLayoutParams());
            windowGrid.invalidate();
            windowGrid.resetGridWithScroll(true);
            indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
            cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
            cloudLayout.setVisibility(View.VISIBLE);
            devListLayout.setVisibility(View.GONE);
            wasDeviceListShown = true;
            isDeviceListShown = false;
            showDevListButton.setImageResource(R.drawable.selector_show_device_list);
            isPtzPanelShown = true;
            isFullScreenPtzShown = false;
            // The grid stays unscrollable in PTZ and digital zoom, as enterFullScreen left it.
            windowGrid.setScrollAble(false);
        } else if (isDigitalZoomState()) {
            digitalZoomButton.setImageResource(R.drawable.btn_live_view_e_pre);
            windowGrid.setScrollAble(false);
        }
        // Replays the stream type so its icon returns to the normal variant now that
        // AppState.isFullScreen is false.
        previewListener.setStreamType(streamType);
        previewListener.setStreamType(streamType);
        // As in enterFullScreen, replaying the light mode with changed set to true also resends
        // the command.
        switch (previewFragment.getLightMode()) {
            case SMARTLIGHT_OFF:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_OFF, true);
                break;
            case SMARTLIGHT_MANUAL:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_MANUAL, true);
                break;
            case SMARTLIGHT_AUTO:
                previewListener.onLightModeChanged(LightMode.SMARTLIGHT_AUTO, true);
                break;
            default:
                break;
        }
        // getPlayView is called for each player key after the relayout.
        for (int key : previewFragment.playerCores.keySet()) {
            previewFragment.getPlayView(key);
        }
    }

    /**
     * Dispatches every bar button and both collect dialog icons by view id. Fast repeated clicks
     * and clicks during a window drag are dropped before any case runs.
     */
    @Override
    public void onClick(View view) {
        if (ClickUtils.isFastDoubleClick()) return;
        // previewFragment is taken from the parent fragment if it is still null, before anything
        // uses it.
        if (previewFragment == null) {
            previewFragment = (PreviewFragment) this.getParentFragment();
        }
        if (PreviewFragment.dragging) {
            return;
        }
        switch (view.getId()) {
            // lastClickTime is shared with the play-all case, so a close and a play less than 800
            // ms apart count as repeats: a close at time t blocks a play at t + 500 ms. A value of
            // 0 means no click has been accepted yet.
            case R.id.bt_all_close_main:
                // ignore repeated clicks within clickIntervalMs
                if (lastClickTime == 0) {
                    previewFragment.setAutoPlay(true);
                    previewFragment.stopAll(true, false);
                    lastClickTime = System.currentTimeMillis();
                } else {
                    if ((System.currentTimeMillis() - lastClickTime) > clickIntervalMs) {
                        previewFragment.setAutoPlay(true);
                        previewFragment.stopAll(true, false);
                        lastClickTime = System.currentTimeMillis();
                    }
                }
                break;
            case R.id.bt_all_play_main:
                if (lastClickTime == 0) {
                    previewFragment.setAutoPlay(false);
                    previewFragment.resumePlay();
                    lastClickTime = System.currentTimeMillis();
                } else {
                    if ((System.currentTimeMillis() - lastClickTime) > clickIntervalMs) {
                        previewFragment.setAutoPlay(false);
                        previewFragment.resumePlay();
                        lastClickTime = System.currentTimeMillis();
                    }
                }
                break;
            case R.id.menu_capture:
                previewFragment.capture();
                break;
            // Toggles the display mode between 0 and 1; any other mode is left unchanged, and no
            // icon changes here.
            case R.id.menu_corridorMode:
                switch (previewFragment.getDisplayMode()) {
                    case 0:
                        previewFragment.setDisplayMode(1);
                        break;
                    case 1:
                        previewFragment.setDisplayMode(0);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.menu_record:
                previewFragment.toggleRecording();
                break;
            case R.id.menu_mic:
                previewFragment.toggleTalk();
                break;
            case R.id.menu_smartLight:
                // cycle OFF -> MANUAL -> AUTO -> OFF
                if (previewFragment.isPlaying() && previewFragment.lightActive) {
                    // Runs only while playing and with lightActive set. changed is true, so
                    // onLightModeChanged sends the new mode to the device as well as swapping the
                    // icon.
                    switch (previewFragment.getLightMode()) {
                        case SMARTLIGHT_OFF:
                            previewListener.onLightModeChanged(LightMode.SMARTLIGHT_MANUAL, true);
                            break;
                        case SMARTLIGHT_MANUAL:
                            previewListener.onLightModeChanged(LightMode.SMARTLIGHT_AUTO, true);
                            break;
                        case SMARTLIGHT_AUTO:
                            previewListener.onLightModeChanged(LightMode.SMARTLIGHT_OFF, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.menu_alarmOutput:
                // Alarm outputs are listed only while a stream plays.
                if (previewFragment.isPlaying()) previewFragment.showAlarmOutputs();
                break;
            case R.id.menu_sound:
                previewFragment.toggleVoice(false);
                break;
            // Switching streams is allowed while playing or after an error or failure, but not in
            // digital zoom or PTZ mode. switchStream runs on the shared executor, off the UI
            // thread.
            case R.id.menu_stream:
                if ((previewFragment.isPlaying() || previewFragment.isStateError() || previewFragment.isFailed())
                        && (!isDigitalZoomState()) && (!isPtzState())) {
                    ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            previewFragment.switchStream();
                        }
                    });
                }
                break;

            case R.id.menu_cloud:
                // Outside full screen this button opens or closes the PTZ side panel. In full
                // screen it toggles the vertical PTZ menu through isFullScreenPtzShown.
                if (!AppState.isFullScreen) {
                    if (isPtzPanelShown) {
                        // wasDeviceListShown records whether the device list was open when the
                        // PTZ panel opened (see the else branch below). True brings the list back.
                        // False leaves it hidden and sets isSidePanelHidden, which raises
                        // getPreviewScale to 0.95 when the layout is not locked.
                        if (wasDeviceListShown) {
                            // The list and the preview come back at their narrower size:
                            // isSidePanelHidden false gives a scale of about 0.75 when the layout
                            // is not locked.
                            isSidePanelHidden = false;
                            windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                            AppState.previewScale = getPreviewScale(getActivity());
                            windowGrid.invalidate();
                            indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
                            devListLayout.setVisibility(View.VISIBLE);
                            isDeviceListShown = true;
                            showDevListButton.setImageResource(R.drawable.btn_live_view_device_pre);
                        } else {
                            isSidePanelHidden = true;
                            windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                            windowGrid.setPendingPage(windowGrid.getCurrentPage());
                            AppState.previewScale = getPreviewScale(getActivity());
                            rootView.setLayoutParams(rootView.getLayoutParams());
                            windowGrid.invalidate();
                            indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
                            isDeviceListShown = false;
                            showDevListButton.setImageResource(R.drawable.selector_show_device_list);
                        }
                        cloudLayout.setVisibility(View.GONE);
                        isPtzPanelShown = false;
                        cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
                    } else {
                        // Opening the PTZ panel first records whether the list was open and then
                        // hides it, because only one side panel shows at a time.
                        if (!isDeviceListShown) {
                            wasDeviceListShown = false;
                        } else {
                            devListLayout.setVisibility(View.GONE);
                            wasDeviceListShown = true;
                        }
                        // The PTZ panel takes width, so isSidePanelHidden is cleared before the
                        // scale is recomputed.
                        isSidePanelHidden = false;
                        isDeviceListShown = false;
                        windowGrid.setPendingPage(windowGrid.getCurrentPage());
                        showDevListButton.setImageResource(R.drawable.selector_show_device_list);

                        cloudLayout.setVisibility(View.VISIBLE);
                        windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                        AppState.previewScale = getPreviewScale(getActivity());
                        windowGrid.invalidate();
                        indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
                        isPtzPanelShown = true;
                        cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
                    }

                    // In PTZ mode onStateChanged leaves it: it hides the PTZ view, shows the home
                    // menu and resets the cloud icon.
                    if (isPtzState()) {
                        onStateChanged(previewFragment.getWindowMode());
                    } else {
                        // Runs only when the panel was just opened. A single-page layout is set to
                        // one window per page, and PTZ mode starts if a stream is playing.
                        if (isPtzPanelShown) {
                            if (previewFragment.pageController.getPageSize() == 1) {
                                previewFragment.windowsPerPage = 1;
                            }
                            // PTZ mode is entered only while the preview plays. changeWindowNum(1)
                            // shows a single window, and showSecondDirection swaps the home menu
                            // for the direction menu.
                            if (previewFragment.isPlaying()) {
                                windowGrid.setPendingPage(windowGrid.getCurrentPage());
                                // Leaving digital zoom only resets the zoom icon; from any other
                                // mode the one-window icon is highlighted instead.
                                if (isDigitalZoomState()) {
                                    digitalZoomButton.setImageResource(R.drawable.btn_live_view_e);
                                    previewFragment.setWindowMode(BaseWindowFragment.WindowMode.PTZ);
                                    previewFragment.changeWindowNum(1);
                                } else {
                                    previewFragment.setWindowMode(BaseWindowFragment.WindowMode.PTZ);
                                    oneWindowButton.setImageResource(R.drawable.btn_live_view_1_pre);
                                    fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                                    nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                                    sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                                    previewFragment.changeWindowNum(1);
                                }
                                previewFragment.showPtzView();
                                showSecondDirection();
                                cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
                            }
                        }
                    }
                } else {
                    // In full screen the button toggles the vertical PTZ menu instead of a side
                    // panel; closing it also leaves PTZ mode through onStateChanged.
                    if (isFullScreenPtzShown) {
                        isFullScreenPtzShown = false;
                        cloudButton.setImageResource(R.drawable.btn_live_view_ptz_2x_full);
                        previewFragment.verticalMenu.setAllWindowsMode(false);
                        onStateChanged(previewFragment.getWindowMode());
                    } else {
                        // Opening works like the normal-layout branch: all-windows mode on, one
                        // window per page for single-page layouts, and PTZ mode only while a
                        // stream plays.
                        previewFragment.verticalMenu.setAllWindowsMode(true);
                        cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
                        isFullScreenPtzShown = true;
                        if (previewFragment.pageController.getPageSize() == 1) {
                            previewFragment.windowsPerPage = 1;
                        }
                        if (previewFragment.isPlaying()) {
                            if (isDigitalZoomState()) {
                                digitalZoomButton.setImageResource(R.drawable.btn_live_view_e_full);
                                previewFragment.setWindowMode(BaseWindowFragment.WindowMode.PTZ);
                                previewFragment.changeWindowNum(1);
                            } else {
                                previewFragment.setWindowMode(BaseWindowFragment.WindowMode.PTZ);
                                oneWindowButton.setImageResource(R.drawable.btn_live_view_1_pre);
                                fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                                nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                                sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                                previewFragment.changeWindowNum(1);
                            }
                            previewFragment.showPtzView();
                            showSecondDirection();
                            cloudButton.setImageResource(R.drawable.btn_live_view_ptz_pre);
                        }
                    }
                }
                break;
            // Entering digital zoom needs a playing stream; pressing the button again while in
            // zoom leaves it through onStateChanged.
            case R.id.menu_digitalZoom:
                if (!isDigitalZoomState()) {
                    if (previewFragment.pageController.getPageSize() == 1) {
                        previewFragment.windowsPerPage = 1;
                    }
                    if (previewFragment.isPlaying()) {
                        // Coming from PTZ, the vertical PTZ menu closes in full screen. In the
                        // normal layout the PTZ panel and device list are hidden below, so the
                        // preview widens.
                        if (isPtzState()) {
                            if (AppState.isFullScreen) {
                                cloudButton.setImageResource(R.drawable.btn_live_view_ptz_2x_full);
                                isFullScreenPtzShown = false;
                                previewFragment.verticalMenu.setAllWindowsMode(false);
                                isPtzPanelShown = false;
                            } else {
                                cloudButton.setImageResource(R.drawable.btn_live_view_ptz_2x);
                            }

                            previewFragment.setWindowMode(BaseWindowFragment.WindowMode.DigitalZoom);
                            previewFragment.changeWindowNum(1);


                            // The scale is recomputed after isSidePanelHidden is set, so it
                            // reflects the wider preview.
                            if (!AppState.isFullScreen) {
                                isSidePanelHidden = true;
                                windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                                windowGrid.setPendingPage(windowGrid.getCurrentPage());
                                AppState.previewScale = getPreviewScale(getActivity());
                                rootView.setLayoutParams(rootView.getLayoutParams());
                                windowGrid.invalidate();

                                isDeviceListShown = false;
                                showDevListButton.setImageResource(R.drawable.selector_show_device_list);
                                cloudLayout.setVisibility(View.GONE);
                                isPtzPanelShown = false;
                                cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
                            }
                        } else {
                            previewFragment.setWindowMode(BaseWindowFragment.WindowMode.DigitalZoom);
                            oneWindowButton.setImageResource(R.drawable.btn_live_view_1_pre);
                            fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                            nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                            sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                            previewFragment.changeWindowNum(1);
                        }
                        // The zoom icon shows pressed and both second-level menus are hidden,
                        // since neither the home nor the direction menu applies in zoom.
                        digitalZoomButton.setImageResource(R.drawable.btn_live_view_e_pre);
                        hideSecondMenu();
                    }
                } else {
                    onStateChanged(previewFragment.getWindowMode());
                }
                break;
            // AppState.isFullScreen chooses between enterFullScreen and restoreNormalLayout, which
            // undo each other.
            case R.id.menu_full_screen:
                if (!AppState.isFullScreen) {
                    enterFullScreen();
                } else {
                    restoreNormalLayout();
                }
                break;
            // Toggling the list first leaves PTZ or digital zoom through onStateChanged, then
            // closes the PTZ panel, since the list and the PTZ panel share the side.
            case R.id.menu_show_dev_list:
                onStateChanged(previewFragment.getWindowMode());

                // Showing the list clears isSidePanelHidden before getPreviewScale, so the preview
                // shrinks.
                if (!isDeviceListShown) {
                    windowGrid.setLayoutParams(windowGrid.getLayoutParams());
                    isSidePanelHidden = false;
                    AppState.previewScale = getPreviewScale(getActivity());

                    windowGrid.setPendingPage(windowGrid.getCurrentPage());
                    windowGrid.setScrollAble(false);
                    windowGrid.invalidate();
                    indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
                    devListLayout.setVisibility(View.VISIBLE);
                    isDeviceListShown = true;
                    showDevListButton.setImageResource(R.drawable.btn_live_view_device_pre);
                } else {
                    // Hiding the list sets isSidePanelHidden, which makes getPreviewScale return
                    // 0.95 instead of about 0.75 when the layout is not locked.
                    isSidePanelHidden = true;
                    windowGrid.setLayoutParams(windowGrid.getLayoutParams());

                    windowGrid.setPendingPage(windowGrid.getCurrentPage());
                    windowGrid.resetGrid();

                    rootView.setLayoutParams(rootView.getLayoutParams());
                    AppState.previewScale = getPreviewScale(getActivity());
                    windowGrid.invalidate();
                    indicatorLayout.setLayoutParams(indicatorLayout.getLayoutParams());
                    devListLayout.setVisibility(View.GONE);
                    isDeviceListShown = false;
                    showDevListButton.setImageResource(R.drawable.selector_show_device_list);
                }
                // Either way the grid ends scrollable and the PTZ panel closed; this overrides the
                // setScrollAble(false) above when the list opens.
                windowGrid.setScrollAble(true);
                isPtzPanelShown = false;
                cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
                cloudLayout.setVisibility(View.GONE);
                menuScrollPanel.invalidate();

                // getPlayView is called for each player key.
                Iterator<Integer> iterator = previewFragment.playerCores.keySet().iterator();
                while (iterator.hasNext()) {
                    previewFragment.getPlayView(iterator.next());
                }
                break;

            // Collecting does nothing when the preview has no devices.
            case R.id.menu_add_to_collect:
                if (PreviewFragment.devices.size() == 0) {
                    return;
                }

                // Both icons send their clicks back into onClick, to the iv_collect_channel and
                // iv_collect_picture cases.
                LinearLayout addCollectLayout = (LinearLayout) getInflater().inflate(R.layout.collect_device_dialog, null);
                channelCollectIcon = (ImageView) addCollectLayout.findViewById(R.id.iv_collect_channel);
                pictureCollectIcon = (ImageView) addCollectLayout.findViewById(R.id.iv_collect_picture);
                channelCollectIcon.setOnClickListener(this);
                pictureCollectIcon.setOnClickListener(this);
                collectDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
                collectDialog.setContentView(addCollectLayout);

                Window dialogWindow = collectDialog.getWindow();
                WindowManager.LayoutParams dialogParams = dialogWindow.getAttributes();
                // place the dialog next to the collect button, depending on which side panel is open
                if (!AppState.isFullScreen) {
                    if (isDeviceListShown) {
                        // x and y are offsets for the dialog window. On a 1920 x 1080 screen, x =
                        // 1920 * 1 / 11 = 174 and y = 1080 * 2 / 5 = 432; the PTZ panel case
                        // mirrors x to -174.
                        dialogParams.x = AppState.screenWidth * 1 / 11;
                        dialogParams.y = AppState.screenHeight * 2 / 5;
                    } else if (isPtzPanelShown) {
                        dialogParams.x = -AppState.screenWidth * 1 / 11;
                        dialogParams.y = AppState.screenHeight * 2 / 5;
                    } else {
                        dialogParams.x = 0;
                        dialogParams.y = AppState.screenHeight * 2 / 5;
                    }

                } else {
                    // Full-screen example on 1920 x 1080: x = 1920 / 9 = 213 and y = 1080 * 7 / 20
                    // = 378.
                    dialogParams.x = AppState.screenWidth * 1 / 9;
                    dialogParams.y = AppState.screenHeight * 7 / 20;
                }
                // The size is a fraction of the screen: 1920 / 11 = 174 px by 1080 / 15 = 72 px.
                dialogParams.width = AppState.screenWidth / 11;
                dialogParams.height = AppState.screenHeight / 15;

                dialogWindow.setAttributes(dialogParams);
                collectDialog.show();
                break;
            case R.id.iv_collect_channel:
                onCollectChannelClick();
                break;
            case R.id.iv_collect_picture:
                showPictureNameDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Shorter screen side in pixels, from onCreateView; the bar height is a tenth of it in full
     * screen and a twentieth otherwise.
     */
    private int screenShortSide;
    /**
     * Time in ms of the last accepted play-all or close-all click; 0 until the first one.
     */
    long lastClickTime = 0;
    /**
     * Minimum gap in ms between accepted play-all and close-all clicks.
     */
    int clickIntervalMs = 800;
    /**
     * Direction menu, shown in PTZ mode in place of secondHomeLayout.
     */
    LinearLayout directionLayout;
    /**
     * Content of the current focus popup, inflated by showPopupWindow.
     */
    View popupView;
    /**
     * Folders loaded by showCollectFolderDialog.
     */
    private List<FolderInfo> folderList;

    public BottomMenuPanel() {
        new Handler();
    }

    /**
     * Fraction of the available size used for the preview; callers store it in
     * AppState.previewScale after each layout change. Being static, it can be called without an
     * instance.
     */
    public static double getPreviewScale(Context context) {
        // Example: 0.95 when the layout is not locked and isSidePanelHidden is set, otherwise 0.95 -
        // 0.2, about 0.75. Full screen overrides both with 1.0. computePreviewMaxHeight applies
        // the same margins, so the two must change together.
        double scale = 0.95D;
        if (!AppState.isLayoutLocked && isSidePanelHidden) {
            scale -= 0.0D;
        } else {
            scale -= 0.2;
        }

        if (AppState.isFullScreen) {
            scale = 1.0D;
        }

        return scale;
    }

    /**
     * Checks for null first, so it returns false before the first popup exists.
     */
    private boolean isPopupShowing() {
        return null != popupWindow && popupWindow.isShowing();
    }

    /**
     * Sets up the panel in an order the other methods rely on: screen sides, the inflated root,
     * the side panels found in the host activity, the views, the listeners, the LightController
     * and finally the home menu.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Display width and height in pixels at this moment; taking the smaller and larger makes
        // the sides independent of orientation. Example: 1080 x 1920 gives short side 1080 and
        // long side 1920.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        int screenWidth = wm.getDefaultDisplay().getWidth();
        screenShortSide = screenHeight < screenWidth ? screenHeight : screenWidth;
        screenLongSide = screenHeight >= screenWidth ? screenHeight : screenWidth;
        // Inflated without attaching, so the params come from container; they are then forced to
        // match the parent in both directions.
        rootView = inflater.inflate(R.layout.bottom_menu, container, false);
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rootView.setLayoutParams(params);
        // The parent fragment must be a PreviewFragment, or the cast throws ClassCastException.
        previewFragment = (PreviewFragment) this.getParentFragment();
        // The PTZ panel, device list, grid and indicator belong to the activity's layout, not to
        // this fragment's root, so they are found through the activity.
        cloudLayout = (LinearLayout) previewFragment.getActivity().findViewById(R.id.rl_cloud);
        RelativeLayout.LayoutParams cloudParams = (RelativeLayout.LayoutParams) cloudLayout.getLayoutParams();
        // The PTZ panel is a fifth of the long side wide: 1920 px gives 384 px.
        cloudParams.width = screenLongSide / 5;
        cloudLayout.setLayoutParams(cloudParams);

        devListLayout = (LinearLayout) previewFragment.getActivity().findViewById(R.id.rl_preview_dev);
        windowGrid = (PagedDragDropGrid) previewFragment.getActivity().findViewById(R.id.gv_windows);
        indicatorLayout = (RelativeLayout) previewFragment.getActivity().findViewById(R.id.rel_indicator);
        previewFragment.setPlayLayout((RelativeLayout) rootView);
        // 10 dp each; at density 2 that is 20 px.
        leftMargin = dpToPx(getActivity(), 10);
        rightMargin = dpToPx(getActivity(), 10);
        initViews();
        bindClickListeners();
        // The listener stays registered, so onGlobalLayout runs on every layout pass of the tree.
        treeObserver = menuScrollPanel.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(this);
        // Callbacks through which PreviewFragment keeps the bar icons in step with playback. Each
        // picks the normal or "_full" icon from AppState.isFullScreen at the time of the call.
        previewListener = new LightController() {
            /**
             * Shows either the "close all" or the "play all" button.
             */
            @Override
            public void setEnabled(boolean playing) {
                // In full screen neither button changes, so both stay hidden as enterFullScreen
                // left them.
                if (playing) {
                    if (!AppState.isFullScreen) {
                        allCloseButton.setVisibility(View.VISIBLE);
                        allPlayButton.setVisibility(View.GONE);
                    }
                } else {
                    if (!AppState.isFullScreen) {
                        allPlayButton.setVisibility(View.VISIBLE);
                        allCloseButton.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * Talk button state.
             */
            @Override
            public void setPptActive(boolean on) {
                // The active talk icon is the same in both layouts; only the inactive one has a
                // full-screen variant.
                if (on) {
                    if (AppState.isFullScreen) {
                        talkButton.setImageResource(R.drawable.btn_live_view_talk_pre);
                    } else {
                        talkButton.setImageResource(R.drawable.btn_live_view_talk_pre);
                    }
                } else {
                    if (AppState.isFullScreen) {
                        talkButton.setImageResource(R.drawable.selector_playback_btn_talk_full);
                    } else {
                        talkButton.setImageResource(R.drawable.selector_playback_btn_talk);
                    }
                }
            }

            /**
             * Switches the number of preview windows.
             */
            @Override
            public void changeWindowCount(int count) {
                // Returns early when the count is unchanged. windowCount is updated before the
                // switch, so a count other than 1, 4, 9 or 16 is stored without changing the grid
                // or the icons.
                if (windowCount == count) {
                    return;
                } else {
                    windowCount = count;
                    switch (count) {
                        case 1:
                            previewFragment.changeWindowNum(1);
                            oneWindowButton.setImageResource(R.drawable.btn_live_view_1_pre);
                            fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                            nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                            sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                            break;
                        case 4:
                            previewFragment.changeWindowNum(4);
                            oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                            fourWindowButton.setImageResource(R.drawable.btn_live_view_4_pre);
                            nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                            sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                            break;
                        case 9:
                            previewFragment.changeWindowNum(9);
                            oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                            fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                            nineWindowButton.setImageResource(R.drawable.btn_live_view_9_pre);
                            sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                            break;
                        case 16:
                            previewFragment.changeWindowNum(16);
                            oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                            fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                            nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                            sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16_pre);
                            break;
                        default:
                            break;
                    }
                }
            }

            // The active record icon is shared by both layouts; only the inactive one has a
            // full-screen variant.
            @Override
            public void setRecordingState(boolean recording) {
                if (recording) {
                    if (AppState.isFullScreen) {
                        recordButton.setImageResource(R.drawable.btn_live_view_record_pre);
                    } else {
                        recordButton.setImageResource(R.drawable.btn_live_view_record_pre);
                    }
                } else {
                    if (AppState.isFullScreen) {
                        recordButton.setImageResource(R.drawable.btn_live_view_record_full);
                    } else {
                        recordButton.setImageResource(R.drawable.btn_live_view_record);
                    }

                }
            }

            /**
             * Sound button state.
             */
            @Override
            public void setVoiceState(boolean on) {
                if (on) {
                    if (AppState.isFullScreen) {
                        soundButton.setImageResource(R.drawable.btn_live_view_listen_pre);
                    } else {
                        soundButton.setImageResource(R.drawable.btn_live_view_listen_pre);
                    }
                } else {
                    if (AppState.isFullScreen) {
                        soundButton.setImageResource(R.drawable.btn_live_view_listen_full);
                    } else {
                        soundButton.setImageResource(R.drawable.btn_live_view_listen);
                    }

                }
            }

            /**
             * Menu switch when the window mode changes.
             */
            @Override
            public void resetMode(BaseWindowFragment.WindowMode windowMode) {
                // Called when PreviewFragment changes the window mode, so the bar leaves PTZ or
                // digital zoom the same way its own buttons do.
                onStateChanged(windowMode);
            }

            /**
             * Stream type icon.
             */
            @Override
            public void setStreamType(int type) {
                // 0, 1 and 2 select the stream, sub-stream and third-stream icons. streamType is
                // stored for any value, so enterFullScreen and restoreNormalLayout replay the last
                // one.
                switch (type) {
                    case 0:
                        if (AppState.isFullScreen) {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_stream_full);
                        } else {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_stream);
                        }
                        break;
                    case 1:
                        if (AppState.isFullScreen) {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_sub_stream_full);
                        } else {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_sub_stream);
                        }
                        break;
                    case 2:
                        if (AppState.isFullScreen) {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_third_stream_full);
                        } else {
                            streamButton.setImageResource(R.drawable.selector_playback_btn_third_stream);
                        }
                        break;
                }
                streamType = type;
            }

            @Override
            public void onExitFullScreen() {
                restoreNormalLayout();
            }

            @Override
            public void onAlarmOutputChanged(AlarmOutput alarmOutput) {
                previewFragment.setAlarmOutput(alarmOutput);
            }

            /**
             * Tile / corridor mode icon.
             */
            @Override
            public void setScaleMode(int type) {
                // 0 selects the tile icon and 1 the corridor icon; other values leave the icon as
                // it is.
                switch (type) {
                    case 0:
                        if (!AppState.isFullScreen) {
                            corridorModeButton.setImageResource(R.drawable.selector_bottom_tilemode);
                        } else {
                            corridorModeButton.setImageResource(R.drawable.selector_bottom_tilemode_full);
                        }
                        break;
                    case 1:
                        if (!AppState.isFullScreen) {
                            corridorModeButton.setImageResource(R.drawable.selector_bottom_corridormode);
                        } else {
                            corridorModeButton.setImageResource(R.drawable.selector_bottom_corridormode_full);
                        }
                        break;
                }
            }

            /**
             * Updates the smart light icon and, if changed, sends the new mode to the device.
             */
            @Override
            public void onLightModeChanged(LightMode lightMode, boolean changed) {
                // With changed false only the icon is swapped. enterFullScreen,
                // restoreNormalLayout and the smart light button all pass true.
                switch (lightMode) {
                    case SMARTLIGHT_OFF:
                        if (!AppState.isFullScreen) {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_close);
                        } else {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_close_full);
                        }
                        if (changed) {
                            // The first element of each mode's data array is set to the mode value
                            // (0 off, 1 manual, 2 auto) before the array is sent with command
                            // 1953.
                            previewFragment.lightOffData[0] = 0;

                            previewFragment.sendLightCommand(1953, previewFragment.lightOffData);
                        }
                        break;
                    case SMARTLIGHT_MANUAL:
                        if (!AppState.isFullScreen) {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_manual);
                        } else {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_manual_full);
                        }
                        if (changed) {
                            previewFragment.lightManualData[0] = 1;

                            previewFragment.sendLightCommand(1953, previewFragment.lightManualData);
                        }
                        break;

                    case SMARTLIGHT_AUTO:
                        if (!AppState.isFullScreen) {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_auto);
                        } else {
                            smartLightButton.setImageResource(R.drawable.selector_bottom_light_auto_full);
                        }
                        if (changed) {
                            previewFragment.lightAutoData[0] = 2;

                            previewFragment.sendLightCommand(1953, previewFragment.lightAutoData);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        // This call hands the finished controller to previewFragment.
        previewFragment.setLightController(previewListener);
        // The panel starts with the home menu shown and the direction menu hidden.
        showPreviewMenu();
        return rootView;
    }

    /**
     * Measures the menu once and re-lays out the preview grid when the navigation bar width
     * changes.
     */
    @Override
    @SuppressLint("NewApi")
    public void onGlobalLayout() {
        // measure the menu content and the scroll view once
        if (childWidth == 0) {
            // Measured only while childWidth is 0, so a first pass that reports width 0 is retried
            // on the next pass. The navigation bar width is captured at the same time as the
            // baseline.
            childWidth = menuScrollPanel.getChildAt(0).getWidth();
            scrollViewWidth = menuScrollPanel.getWidth();
            lastNavBarWidth = MainActivity.getNavBarWidth(getActivity());
        }

        // re-layout the preview grid when the navigation bar changes
        if (lastNavBarWidth != MainActivity.getNavBarWidth(getActivity()) && !AppState.isLayoutLocked) {
            // Until AppState.isLayoutReady is set, lastNavBarWidth is not updated, so the change
            // is handled on a later layout pass. computePreviewMaxHeight runs before the scale is
            // recomputed.
            if (AppState.isLayoutReady) {

                computePreviewMaxHeight();
                lastNavBarWidth = MainActivity.getNavBarWidth(getActivity());

                // The page is stored as pending before the params are applied again, as in the
                // other grid relayouts.
                ViewGroup.LayoutParams layoutParams = windowGrid.getLayoutParams();
                windowGrid.setPendingPage(windowGrid.getCurrentPage());
                windowGrid.setLayoutParams(layoutParams);

                AppState.previewScale = getPreviewScale(getActivity());

                windowGrid.invalidate();
            }
        }
    }

    /**
     * AppState is static and outlives this fragment. When a recreated panel resumes while full
     * screen is still recorded, the full-screen layout is applied again; a locked layout skips
     * this.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppState.isLayoutLocked && AppState.isFullScreen) {
            enterFullScreen();
            Logger.info("fullScreen");
        }
    }

    /**
     * The focus popup is closed when the fragment stops, so it does not stay on screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Serves the add and reduce buttons of the focus popups: press and move report false, release
     * reports true. Returning true consumes every event, so these views get no click callbacks.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (previewFragment == null) previewFragment = (PreviewFragment) getParentFragment();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                previewFragment.onPtzButton(view, true);
                break;
            case MotionEvent.ACTION_DOWN:
            case android.view.MotionEvent.ACTION_MOVE:
                previewFragment.onPtzButton(view, false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 0 until the first layout pass stores the navigation bar width.
     */
    private int lastNavBarWidth = 0;

    /**
     * Worked example with maxScreenSide 1920: a margin of 0.2 gives ceil(1920 * 0.75) = 1440, a
     * margin of 0 gives ceil(1920 * 0.95) = 1824, and full screen gives 1920.
     */
    private void computePreviewMaxHeight() {
        AppState.isPreviewResized = true;
        int maxScreenSide = MainActivity.getMaxScreenSide(getActivity());
        double margin = !AppState.isLayoutLocked && isSidePanelHidden ? 0.0D : 0.2D;
        previewMaxHeight = (int) Math.ceil(maxScreenSide * (0.95D - margin));
        if (AppState.isFullScreen) {
            previewMaxHeight = maxScreenSide;
        }
    }

    private void showPreviewMenu() {
        showSecondHome();
    }

    /**
     * Finds the bar's views in rootView, wires the three focus checkboxes and hands the menu
     * layouts to previewFragment, which onCreateView assigns before calling this.
     */
    private void initViews() {
        imageViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_imageview);
        menuScrollPanel = (MenuScrollPanel) rootView.findViewById(R.id.hscroll_layout);
        leftPullButton = (ImageView) rootView.findViewById(R.id.leftpull);
        rightPullButton = (ImageView) rootView.findViewById(R.id.rightpull);
        captureButton = (ImageView)rootView.findViewById(R.id.menu_capture);
        showDevListButton = (ImageView)rootView.findViewById(R.id.menu_show_dev_list);
        fullScreenButton = (ImageView)rootView.findViewById(R.id.menu_full_screen);
        addToCollectButton = (ImageView)rootView.findViewById(R.id.menu_add_to_collect);
        recordButton = (ImageView)rootView.findViewById(R.id.menu_record);
        soundButton = (ImageView)rootView.findViewById(R.id.menu_sound);
        talkButton = (ImageView)rootView.findViewById(R.id.menu_mic);
        cloudButton = (ImageView)rootView.findViewById(R.id.menu_cloud);
        digitalZoomButton = (ImageView)rootView.findViewById(R.id.menu_digitalZoom);
        streamButton = (ImageView)rootView.findViewById(R.id.menu_stream);
        smartLightButton = (ImageView)rootView.findViewById(R.id.menu_smartLight);
        alarmOutputButton = (ImageView)rootView.findViewById(R.id.menu_alarmOutput);
        corridorModeButton = (ImageView)rootView.findViewById(R.id.menu_corridorMode);
        secondHomeLayout = (LinearLayout) rootView.findViewById(R.id.menu_second_home);
        focalLengthCheck = (CheckBox) rootView.findViewById(R.id.bt_focal_length);
        focalLengthCheck.setOnCheckedChangeListener(checkedChangeListener);
        nearFocusCheck = (CheckBox) rootView.findViewById(R.id.bt_nearfocus);
        nearFocusCheck.setOnCheckedChangeListener(checkedChangeListener);
        apertureCheck = (CheckBox) rootView.findViewById(R.id.bt_large_aperture);
        apertureCheck.setOnCheckedChangeListener(checkedChangeListener);
        directionLayout = (LinearLayout) rootView.findViewById(R.id.menu_second_direction);
        allPlayButton = (ImageView) rootView.findViewById(R.id.bt_all_play_main);
        // Play-all starts hidden and close-all visible; setEnabled switches them outside full
        // screen.
        allPlayButton.setVisibility(View.GONE);
        allCloseButton = (ImageView) rootView.findViewById(R.id.bt_all_close_main);
        functionLayout = (RelativeLayout) rootView.findViewById(R.id.parent_fuction_layout);
        // The panel starts with the home menu expanded and the direction menu collapsed.
        previewFragment.onLayoutShown(secondHomeLayout);
        previewFragment.onLayoutHidden(directionLayout);
        previewFragment.setPlayLayout((RelativeLayout) rootView);
        previewFragment.setSecondMenuLayout(functionLayout);
    }

    /**
     * Highlights the icon of the selected window count.
     */
    public void setWindowCountIcons(int count) {
        // Changes the icons only, with no navigation. Because windowCount is updated here too, a
        // following changeWindowCount with the same count is ignored.
        if (windowCount == count) {
            return;
        } else {
            windowCount = count;
            switch (count) {
                case 1:
                    oneWindowButton.setImageResource(R.drawable.btn_live_view_1_pre);
                    fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                    nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                    sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                    break;
                case 4:
                    oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                    fourWindowButton.setImageResource(R.drawable.btn_live_view_4_pre);
                    nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                    sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                    break;
                case 9:
                    oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                    fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                    nineWindowButton.setImageResource(R.drawable.btn_live_view_9_pre);
                    sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16);
                    break;
                case 16:
                    oneWindowButton.setImageResource(R.drawable.btn_live_view_1);
                    fourWindowButton.setImageResource(R.drawable.btn_live_view_4);
                    nineWindowButton.setImageResource(R.drawable.btn_live_view_9);
                    sixteenWindowButton.setImageResource(R.drawable.btn_live_view_16_pre);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only one of the focal length / near focus / aperture popups is open at a time.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // Only a box that turns checked opens a popup. The unchecks that follow fire this listener
        // with false and do nothing.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton == focalLengthCheck) {
                if (focalLengthCheck.isChecked()) {
                    showZoomPopup(R.layout.pop_focus_length);
                    nearFocusCheck.setChecked(false);
                    apertureCheck.setChecked(false);
                }
            } else if (compoundButton == nearFocusCheck) {
                if (nearFocusCheck.isChecked()) {
                    showZoomPopup(R.layout.pop_nearfocus);
                    focalLengthCheck.setChecked(false);
                    apertureCheck.setChecked(false);
                }
            } else if (compoundButton == apertureCheck) {
                if (apertureCheck.isChecked()) {
                    showZoomPopup(R.layout.pop_aperture);
                    focalLengthCheck.setChecked(false);
                    nearFocusCheck.setChecked(false);
                }
            }
        }
    };

    /**
     * Collects the device of the selected window into a folder.
     */
    public void onCollectChannelClick() {
        // selectedWindow (absolute) picks the device of the selected window. A null entry shows no dialog.
        selectedDevice = PreviewFragment.devices.get(previewFragment.selectedWindow);
        if (selectedDevice != null) {
            showCollectFolderDialog();
        }
    }

    /**
     * Current window mode of the PreviewFragment.
     */
    public BaseWindowFragment.WindowMode getCurrentState() {
        return previewFragment.getWindowMode();
    }

    /**
     * Kept as fields so their own button handlers can pass them to setDialogShowing.
     */
    private AlertDialog folderNameDialog = null;
    private AlertDialog pictureNameDialog = null;

    /**
     * Hides both second-level menus; digital zoom uses this when it starts.
     */
    public void hideSecondMenu() {
        directionLayout.setVisibility(View.GONE);
        secondHomeLayout.setVisibility(View.GONE);
    }

    /**
     * Both state checks read previewFragment.getWindowMode on every call rather than caching the
     * mode.
     */
    public boolean isPtzState() {
        return getCurrentState() == BaseWindowFragment.WindowMode.PTZ;
    }

    public boolean isDigitalZoomState() {
        return getCurrentState() == BaseWindowFragment.WindowMode.DigitalZoom;
    }

    /**
     * A background drawable is set so touches outside the popup can dismiss it.
     */
    public void setupPopup() {
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * The direction and home menus exclude each other; each of these two methods shows one and
     * hides the other.
     */
    public void showSecondDirection() {
        secondHomeLayout.setVisibility(View.GONE);
        directionLayout.setVisibility(View.VISIBLE);
    }

    public void showSecondHome() {
        directionLayout.setVisibility(View.GONE);
        secondHomeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the popup for a focus layout above the bottom of the grid.
     */
    public void showZoomPopup(int zoomId) {
        showPopupWindow(zoomId);
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
        // An alpha of 100 out of 255 makes the popup background partly see-through.
        popupView.getBackground().setAlpha(100);
        // y is counted from the top of the decor view. Example: gridBottom 900, with 80 dp = 160
        // px at density 2, places the popup at y = 740.
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                Gravity.TOP, 0, AppState.gridBottom - DensityUtils.dpToPx(getActivity(), 80F));
    }

    public int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }

    /**
     * Binds the folder names to the list through SimpleAdapter, one map per row under the key
     * "name". A tap collects into the folder and a long press asks to delete it.
     */
    public void setupFolderList(ListView listView, final String[] folderNames) {
        final List<Map<String, String>> mylist = new ArrayList<Map<String, String>>();
        for (int i = 0; i < folderNames.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("name", folderNames[i]);
            mylist.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.collect_folder_item, new String[]{"name"},
                new int[]{R.id.tv_floder_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View
                    view, int position, long id) {
                ActivityCleanup cleanup = ActivityCleanup.getInstance(getActivity());
                // Cleared and refilled with only selectedDevice, so each tap saves one device into
                // the tapped folder.
                selectedFolderDevices.clear();
                selectedFolderDevices.add(selectedDevice);
                cleanup.addDevices(selectedFolderDevices, folderNames[position]);
                // In list mode 2 the list area is replaced with a new CollectChannelListFragment,
                // so it shows the change.
                if (PreviewFragment.listMode == 2) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    CollectChannelListFragment channelListFragment = new CollectChannelListFragment();
                    transaction.replace(R.id.ll_dev_list_fragment, channelListFragment);
                    transaction.commit();
                }
                collectFolderDialog.dismiss();
                collectDialog.dismiss();
                showToastResource(R.string.operation_success);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // The name is read from the adapter data at the pressed position.
                String folderName = mylist.get(position).get("name");
                confirmDeleteFolder(folderName, getActivity());
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
    }

    /**
     * Asks before deleting a collect folder (long press on the folder).
     *
     * @param folderName
     * @param context
     */
    protected void confirmDeleteFolder(final String folderName, final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.resure_delete))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A folder is deleted by its name together with the stored user name.
                        String userName = AppSettings.getInstance(context).getUsername();
                        ActivityCleanup.getInstance(getActivity()).deleteFolder(folderName, userName);
                        // The folder picker is closed and rebuilt so it reloads the folders
                        // without the deleted one; collectDialog stays open.
                        collectFolderDialog.dismiss();
                        showCollectFolderDialog();
                    }

                }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * Pop Dismiss
     */
    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Sets the dialog's private mShowing flag by reflection: false keeps the dialog
     * open after a button click, true lets it close.
     *
     * @param dialog
     * @param isShow
     */
    public static void setDialogShowing(Dialog dialog, boolean isShow) {
        // The field is looked up on the direct superclass of the dialog's runtime class, which for
        // an AlertDialog is Dialog. If it is not found there, the exception is printed and the
        // flag stays as it was.
        Class<?> superclass = dialog.getClass().getSuperclass();
        Field mShowing;
        try {
            mShowing = superclass.getDeclaredField("mShowing");
            mShowing.setAccessible(true);
            mShowing.set(dialog, isShow);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resizes the menu items, then shows the arrows only in portrait. Example with childWidth
     * 1000, scrollViewWidth 600 and both margins 20: x below 20 shows only the right arrow, 20 to
     * 380 shows both, and above 380 only the left.
     */
    @Override
    public void onScrollChanged(int x) {
        adjustMenuItemWidth();
        if (!CommonUtils.isPortrait(getActivity())) {
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.GONE);
            return;
        }
        // show the arrows for the directions that can still be scrolled
        if (x == 0) {
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.VISIBLE);
        } else if (x < leftMargin) {
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.VISIBLE);
        } else if (x >= leftMargin && x <= (childWidth - scrollViewWidth - rightMargin)) {
            leftPullButton.setVisibility(View.VISIBLE);
            rightPullButton.setVisibility(View.VISIBLE);
        }
        else if (x > (childWidth - scrollViewWidth - rightMargin))
        {
            leftPullButton.setVisibility(View.VISIBLE);
            rightPullButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets each menu item's width from the screen width, and the container's width to six item
     * widths.
     */
    private void adjustMenuItemWidth() {
        int menuItemWidth;
        // Example on a 1920 px wide screen: 1920 * 19 / 340 = 107 px per item with isSidePanelHidden
        // active, and 1920 * 3 / 68 = 84 px otherwise. Integer division truncates.
        if (isSidePanelHidden) {
            menuItemWidth = AppState.screenWidth * 19 / 340;
        } else {
            menuItemWidth = AppState.screenWidth * 3 / 68;
        }

        // The container width uses a fixed count of 6 items: 6 * 84 = 504 px on a 1920 px screen,
        // or 6 * 107 = 642 px with isSidePanelHidden. Each child gets the item width however many
        // there are.
        int itemNums = 6;
        int menuItemLayoutWidth = itemNums * menuItemWidth;

        ViewGroup menuGroup = (ViewGroup) menuScrollPanel.getChildAt(0);
        ViewGroup.LayoutParams layoutParam = menuGroup.getLayoutParams();
        layoutParam.width = menuItemLayoutWidth;
        menuGroup.setLayoutParams(layoutParam);
        int childCount = menuGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View itemLayout = menuGroup.getChildAt(i);
            ViewGroup.LayoutParams itemParams = itemLayout.getLayoutParams();
            itemParams.width = menuItemWidth;
            itemLayout.setLayoutParams(itemParams);
        }
    }

    /**
     * Leaves PTZ or digital zoom: hides the PTZ view, restores the home menu and asks
     * PreviewFragment for mode Other. Only when setWindowMode returns true is the icon of the mode
     * being left reset (the cloud icon for PTZ, the zoom icon for any other state) and the window
     * count restored for a single-page layout.
     */
    public void onStateChanged(BaseWindowFragment.WindowMode state) {
        previewFragment.hidePtzView();
        showSecondHome();
        if (previewFragment.setWindowMode(BaseWindowFragment.WindowMode.Other)) {
            if (state == BaseWindowFragment.WindowMode.PTZ) {
                if (AppState.isFullScreen) {
                    cloudButton.setImageResource(R.drawable.selector_bottom_cloud_full);
                } else {
                    cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
                }
            } else {
                if (AppState.isFullScreen) {
                    digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom_full);
                } else {
                    digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
                }
            }
            if (previewFragment.pageController.getPageSize() == 1) {
                previewFragment.restoreWindowCount();
            }
        }
    }

}
