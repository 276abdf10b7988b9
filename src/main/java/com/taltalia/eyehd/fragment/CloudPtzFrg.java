/*
 * Shows a pan-tilt control panel inside a parent PreviewFragment, with one tab of direction,
 * focus, focal-length and aperture buttons and another tab listing 255 numbered presets. A press
 * on a direction button sends a one-byte command through the parent's sendPtz, shows the matching
 * direction on the parent's ptzView for one second and swaps in the pressed icon. Releasing calls
 * the parent's onPtzButton with true and restores the icon. Buttons inside preset rows send a
 * command code plus the 1-based preset number. Every command and press state goes through the
 * parent, which must be set before initViews runs.
 */
package com.taltalia.eyehd.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.common.app.adapter.PresetAdapter;
import app.common.AppState;

import com.taltalia.eyehd.widget.PTZView;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

/**
 * Listens to its own views: touches on fourteen hold buttons, clicks on the two tabs and the
 * center button, row taps in the preset list, and per-row button taps reported by PresetAdapter.
 */
public class CloudPtzFrg extends Fragment implements View.OnTouchListener, View.OnClickListener,
        AdapterView.OnItemClickListener, PresetAdapter.OnPresetClickListener {
    /**
     * Inflated cloud_ptz view; every findViewById in initViews searches it, except the grid
     * lookup.
     */
    private View rootView;
    private RelativeLayout presetLayout;
    private RelativeLayout seekbarLayout;
    private RelativeLayout circleLayout;
    private TextView ptzTab;
    private TextView presetTab;
    /**
     * Parent fragment that receives every command; set in onCreateView and re-read in onTouch if
     * still null.
     */
    private PreviewFragment previewFragment;
    /**
     * Window grid from the host activity's layout, not from this fragment's view; switchTab
     * updates it after each tab change.
     */
    private PagedDragDropGrid windowGrid;
    /**
     * Adapter over preset numbers 1 to 255; it holds the selected row and reports taps on buttons
     * inside a row back through onPresetClick.
     */
    private PresetAdapter presetAdapter;
    private LinearLayout buttonLayout;
    private ImageView nearFocusButton, farFocusButton;
    private ImageView largeFocalButton, smallFocalButton;
    private ImageView largeApertureButton, smallApertureButton;
    private ImageView circleUpButton, circleLeftUpButton, circleLeftButton, circleLeftDownButton;
    private ImageView circleDownButton, circleRightDownButton, circleRightButton, circleRightUpButton;
    private ImageView circleCenterButton;
    /**
     * Bound to the Looper of the thread that constructs the fragment; dispatchPtzCommand posts to
     * it to clear the direction overlay one second after each press.
     */
    private Handler handler = new Handler();

    // Sends the move command for the pressed direction and briefly marks that direction on the PTZ overlay.
    private void dispatchPtzCommand(View v, MotionEvent event) {
        // Each case sends one direction code, shows only the matching direction by hiding the
        // other seven, and posts hideAll 1000 ms later. The codes are up 9, down 10, left 11,
        // right 12, left-up 35, right-up 36, left-down 37 and right-down 38. The focus,
        // focal-length and aperture buttons reach the default case and send nothing here.
        switch (v.getId()) {
            case R.id.iv_cloud_circle_up:
                previewFragment.sendPtz((byte) 9);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.show(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                // The runnable clears the overlay one second after the press whether or not the
                // button is still held, and it reads previewFragment only when it fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_down:
                previewFragment.sendPtz((byte) 10);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.show(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_left:
                previewFragment.sendPtz((byte) 11);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.show(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_right:
                previewFragment.sendPtz((byte) 12);
                previewFragment.ptzView.show(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_left_up:
                previewFragment.sendPtz((byte) 35);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.show(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_left_down:
                previewFragment.sendPtz((byte) 37);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.show(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_right_up:
                previewFragment.sendPtz((byte) 36);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.show(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.hide(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            case R.id.iv_cloud_circle_right_down:
                previewFragment.sendPtz((byte) 38);
                previewFragment.ptzView.hide(PTZView.Direction.Right);
                previewFragment.ptzView.hide(PTZView.Direction.Top);
                previewFragment.ptzView.hide(PTZView.Direction.Left);
                previewFragment.ptzView.hide(PTZView.Direction.Bottom);
                previewFragment.ptzView.hide(PTZView.Direction.LeftUp);
                previewFragment.ptzView.hide(PTZView.Direction.RightUp);
                previewFragment.ptzView.hide(PTZView.Direction.LeftDown);
                previewFragment.ptzView.show(PTZView.Direction.RightDown);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewFragment.ptzView.hideAll();
                    }
                }, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * true shows the control layouts and marks the PTZ tab active; false shows only the preset
     * list and marks the preset tab active. The two branches mirror each other, so changing one
     * tab's look needs the opposite change in the other branch.
     */
    private void switchTab(boolean showPtz) {
        if (showPtz) {
            ptzTab.setTextColor(getResources().getColor(R.color.text_color_press));
            presetTab.setTextColor(Color.BLACK);
            ptzTab.setBackgroundResource(R.drawable.device_white_backgroud);
            presetTab.setBackgroundResource(R.drawable.device_gray_backgroud);

            // GONE rather than INVISIBLE means hidden layouts take no space, so the visible tab's
            // layouts fill the panel.
            presetLayout.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);

        } else {
            ptzTab.setTextColor(Color.BLACK);
            presetTab.setTextColor(getResources().getColor(R.color.text_color_press));
            ptzTab.setBackgroundResource(R.drawable.device_gray_backgroud);
            presetTab.setBackgroundResource(R.drawable.device_white_backgroud);

            presetLayout.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.GONE);
            circleLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);

        }

        // Runs for both tabs: the activity's grid gets its own current page handed back as its
        // pending page.
        windowGrid.setPendingPage(windowGrid.getCurrentPage());
    }

    /**
     * Only moves the highlight and sends no command; notifyDataSetChanged makes the list redraw so
     * the new selection shows.
     */
    private void selectPreset(int index) {
        presetAdapter.setSelectedIndex(index);
        presetAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        // The loop stops when i reaches 256, so the list holds 1 through 255 and the value at
        // position p is p + 1. onPresetClick relies on this when it sends index + 1.
        ArrayList<Integer> presets = new ArrayList<Integer>();
        for (int i = 1; i != 256; i++) {
            presets.add(i);
        }
        presetAdapter = new PresetAdapter(getActivity(), presets, this);
        ListView presetList = (ListView) rootView.findViewById(R.id.listview_in_cloud);
        presetList.setAdapter(presetAdapter);
        presetList.setOnItemClickListener(this);

        // Needs previewFragment already set, which onCreateView does before calling initViews. The
        // grid belongs to the activity layout, so it is found through the activity rather than
        // rootView.
        windowGrid = (PagedDragDropGrid) previewFragment.getActivity()
                .findViewById(R.id.gv_windows);

        presetLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cloud_preset);
        seekbarLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cloud_seekbar);
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.ll_cloud_button);

        circleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cloud_circle);
        // Each getLayoutParams cast fixes the parent type in cloud_ptz: this panel sits in a
        // LinearLayout, the eight arrows and the center in a RelativeLayout, and the focus and
        // aperture buttons in a LinearLayout. Moving a view under another parent type makes its
        // cast throw ClassCastException.
        LinearLayout.LayoutParams circleParams = (LinearLayout.LayoutParams) circleLayout.getLayoutParams();
        // Sizes are integer fractions of AppState.screenSize and truncate. With 1920, the panel is
        // 1920 / 7 = 274, each arrow and focus button is 1920 / 30 = 64, and the center button is
        // 1920 / 20 = 96.
        circleParams.height = AppState.screenSize / 7;
        circleLayout.setLayoutParams(circleParams);
        ptzTab = (TextView) rootView.findViewById(R.id.tv_cloud_ptz);
        presetTab = (TextView) rootView.findViewById(R.id.tv_cloud_preset);
        ptzTab.setOnClickListener(this);
        presetTab.setOnClickListener(this);

        // These six buttons take touch rather than click, so onTouch reports their press and
        // release to the parent; dispatchPtzCommand has no case for them.
        nearFocusButton = (ImageView) rootView.findViewById(R.id.iv_near_focus);
        nearFocusButton.setOnTouchListener(this);
        farFocusButton = (ImageView) rootView.findViewById(R.id.iv_farfocus);
        farFocusButton.setOnTouchListener(this);
        largeFocalButton = (ImageView) rootView.findViewById(R.id.iv_largefocallength);
        largeFocalButton.setOnTouchListener(this);
        smallFocalButton = (ImageView) rootView.findViewById(R.id.iv_smallfocallength);
        smallFocalButton.setOnTouchListener(this);
        largeApertureButton = (ImageView) rootView.findViewById(R.id.iv_largaperture);
        largeApertureButton.setOnTouchListener(this);
        smallApertureButton = (ImageView) rootView.findViewById(R.id.iv_samallaperture);
        smallApertureButton.setOnTouchListener(this);

        circleUpButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_up);
        circleUpButton.setOnTouchListener(this);
        circleLeftUpButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_left_up);
        circleLeftUpButton.setOnTouchListener(this);
        circleLeftButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_left);
        circleLeftButton.setOnTouchListener(this);
        circleLeftDownButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_left_down);
        circleLeftDownButton.setOnTouchListener(this);
        circleDownButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_down);
        circleDownButton.setOnTouchListener(this);
        circleRightDownButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_right_down);
        circleRightDownButton.setOnTouchListener(this);
        circleRightButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_right);
        circleRightButton.setOnTouchListener(this);
        circleRightUpButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_right_up);
        circleRightUpButton.setOnTouchListener(this);
        // The center is the only circle control with a click listener instead of a touch listener,
        // and its onClick case does nothing.
        circleCenterButton = (ImageView) rootView.findViewById(R.id.iv_cloud_circle_center);
        circleCenterButton.setOnClickListener(this);

        RelativeLayout.LayoutParams upParams = (RelativeLayout.LayoutParams) circleUpButton.getLayoutParams();
        upParams.width = AppState.screenSize / 30;
        upParams.height = AppState.screenSize / 30;
        circleUpButton.setLayoutParams(upParams);

        RelativeLayout.LayoutParams leftUpParams = (RelativeLayout.LayoutParams) circleLeftUpButton.getLayoutParams();
        leftUpParams.width = AppState.screenSize / 30;
        leftUpParams.height = AppState.screenSize / 30;
        circleLeftUpButton.setLayoutParams(leftUpParams);

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) circleLeftButton.getLayoutParams();
        leftParams.width = AppState.screenSize / 30;
        leftParams.height = AppState.screenSize / 30;
        circleLeftButton.setLayoutParams(leftParams);

        RelativeLayout.LayoutParams leftDownParams = (RelativeLayout.LayoutParams) circleLeftDownButton.getLayoutParams();
        leftDownParams.width = AppState.screenSize / 30;
        leftDownParams.height = AppState.screenSize / 30;
        circleLeftDownButton.setLayoutParams(leftDownParams);

        RelativeLayout.LayoutParams downParams = (RelativeLayout.LayoutParams) circleDownButton.getLayoutParams();
        downParams.width = AppState.screenSize / 30;
        downParams.height = AppState.screenSize / 30;
        circleDownButton.setLayoutParams(downParams);

        RelativeLayout.LayoutParams rightDownParams = (RelativeLayout.LayoutParams) circleRightDownButton.getLayoutParams();
        rightDownParams.width = AppState.screenSize / 30;
        rightDownParams.height = AppState.screenSize / 30;
        circleRightDownButton.setLayoutParams(rightDownParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) circleRightButton.getLayoutParams();
        rightParams.width = AppState.screenSize / 30;
        rightParams.height = AppState.screenSize / 30;
        circleRightButton.setLayoutParams(rightParams);

        RelativeLayout.LayoutParams rightUpParams = (RelativeLayout.LayoutParams) circleRightUpButton.getLayoutParams();
        rightUpParams.width = AppState.screenSize / 30;
        rightUpParams.height = AppState.screenSize / 30;
        circleRightUpButton.setLayoutParams(rightUpParams);

        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) circleCenterButton.getLayoutParams();
        centerParams.width = AppState.screenSize / 20;
        centerParams.height = AppState.screenSize / 20;
        circleCenterButton.setLayoutParams(centerParams);

        LinearLayout.LayoutParams nearFocusParams = (LinearLayout.LayoutParams) nearFocusButton.getLayoutParams();
        nearFocusParams.width = AppState.screenSize / 30;
        nearFocusParams.height = AppState.screenSize / 30;
        nearFocusButton.setLayoutParams(nearFocusParams);

        LinearLayout.LayoutParams farFocusParams = (LinearLayout.LayoutParams) farFocusButton.getLayoutParams();
        farFocusParams.width = AppState.screenSize / 30;
        farFocusParams.height = AppState.screenSize / 30;
        farFocusButton.setLayoutParams(farFocusParams);

        LinearLayout.LayoutParams largeFocalParams = (LinearLayout.LayoutParams) largeFocalButton.getLayoutParams();
        largeFocalParams.width = AppState.screenSize / 30;
        largeFocalParams.height = AppState.screenSize / 30;
        largeFocalButton.setLayoutParams(largeFocalParams);

        LinearLayout.LayoutParams smallFocalParams = (LinearLayout.LayoutParams) smallFocalButton.getLayoutParams();
        smallFocalParams.width = AppState.screenSize / 30;
        smallFocalParams.height = AppState.screenSize / 30;
        smallFocalButton.setLayoutParams(smallFocalParams);

        LinearLayout.LayoutParams largeApertureParams = (LinearLayout.LayoutParams) largeApertureButton.getLayoutParams();
        largeApertureParams.width = AppState.screenSize / 30;
        largeApertureParams.height = AppState.screenSize / 30;
        largeApertureButton.setLayoutParams(largeApertureParams);

        LinearLayout.LayoutParams smallApertureParams = (LinearLayout.LayoutParams) smallApertureButton.getLayoutParams();
        smallApertureParams.width = AppState.screenSize / 30;
        smallApertureParams.height = AppState.screenSize / 30;
        smallApertureButton.setLayoutParams(smallApertureParams);


    }

    @Override
    public void onClick(View v) {
        // Only the two tab labels change anything; the center button's case and unknown ids have
        // no effect.
        switch (v.getId()) {
            case R.id.tv_cloud_ptz:
                switchTab(true);
                break;
            case R.id.tv_cloud_preset:
                switchTab(false);
                break;
            case R.id.iv_cloud_circle_center:
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before initViews, which reads previewFragment to reach the activity's grid; the
        // cast assumes this fragment is always a child of a PreviewFragment.
        previewFragment = (PreviewFragment) getParentFragment();

        // Passing container with attachToRoot false gives the root the parent's layout params
        // while the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.cloud_ptz, container, false);
        initViews();
        return rootView;
    }

    // Sends the preset command of the tapped button with the 1-based preset number.
    @Override
    public void onPresetClick(View view, final int index) {
        // Codes by row button: center 8, left 39, right 9; other ids send nothing. Position 0
        // sends preset 1 and the last row, position 254, sends preset 255. This two-argument
        // sendPtz call differs from the one-byte calls in dispatchPtzCommand.
        switch (view.getId()) {
            case R.id.iv_preset_center:
                previewFragment.sendPtz(8, index + 1);
                break;
            case R.id.iv_preset_left:
                previewFragment.sendPtz(39, index + 1);
                break;
            case R.id.iv_preset_right:
                previewFragment.sendPtz(9, index + 1);
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A row tap only moves the highlight; commands come only from the buttons inside a row
        // through onPresetClick.
        selectPreset(position);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Normally set by onCreateView; re-read from the parent here if it is still null.
        if (null == previewFragment) {
            previewFragment = (PreviewFragment) getParentFragment();
        }
        // DOWN sends the command, shows the pressed icon and marks the button pressed. UP, or a
        // CANCEL when a parent takes the touch, marks it released and restores the icon. MOVE keeps
        // it pressed. Other actions change nothing.
        switch (event.getAction()) {
            // On press the order is command, then pressed icon, then onPtzButton with false. For
            // the six focus and aperture buttons the first two calls do nothing, so only
            // onPtzButton acts.
            case MotionEvent.ACTION_DOWN:
                dispatchPtzCommand(v, event);
                updateCircleIcon(v, event);
                previewFragment.onPtzButton(v, false);
                break;
            // Release sends only the stop command (0) and restores the icon.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // For the focus and aperture buttons only the onPtzButton call has an effect;
                // updateCircleIcon leaves their icons alone.
                previewFragment.onPtzButton(v, true);
                updateCircleIcon(v, event);
                break;
            // Each MOVE repeats onPtzButton with false while the finger stays down and sends no
            // new direction command.
            case MotionEvent.ACTION_MOVE:
                previewFragment.onPtzButton(v, false);
                break;
            default:
                break;
        }
        // Returning true for every action consumes the touch, so the MOVE, UP and CANCEL events of
        // the same gesture keep coming to this listener after DOWN.
        return true;
    }

    /**
     * Picks the pressed or normal drawable for one of the eight arrows from the action. Each case
     * pairs a _pre drawable for the press with its plain counterpart.
     */
    @SuppressLint("NewApi")
    private void updateCircleIcon(View v, MotionEvent event) {
        ImageView imageView = (ImageView) v;

        switch (v.getId()) {
            case R.id.iv_cloud_circle_up:
                // Any action other than ACTION_DOWN restores the normal icon. Only DOWN, UP and
                // CANCEL reach this method.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_ptz_up_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_ptz_up);
                }
                break;
            case R.id.iv_cloud_circle_left_up:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_left_up_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_left_up);
                }
                break;
            case R.id.iv_cloud_circle_left:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_ptz_left_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_ptz_left);
                }
                break;
            case R.id.iv_cloud_circle_left_down:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_left_down_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_left_down);
                }
                break;
            case R.id.iv_cloud_circle_down:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_ptz_down_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_ptz_down);
                }

                break;
            case R.id.iv_cloud_circle_right_down:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_right_down_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_right_down);
                }
                break;
            case R.id.iv_cloud_circle_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_ptz_right_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_ptz_right);
                }
                break;
            case R.id.iv_cloud_circle_right_up:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setImageResource(R.drawable.btn_right_up_pre);
                } else {
                    imageView.setImageResource(R.drawable.btn_right_up);
                }
                break;
            // The focus and aperture buttons and the center land here and keep their icons on
            // press and release.
            default:
                break;
        }

    }
}
