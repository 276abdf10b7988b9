/*
 * A screen for choosing a time range and one record type before a search is opened. onCreateView
 * inflates the layout and sets up the shared views and time fields. It then reads the mode from
 * saved state or arguments and wires one of two checkbox groups: video file types by default, or
 * alarm types when isFromAlarm is set. Each group acts as a single choice through uncheckOthers
 * and by locking the checked box, and the choice sets fileType. The play button takes the devices
 * checked in DeviceListFragment, fileType and the two time texts, and opens
 * SearchedAlarmMsgFragment in the parent's container.
 */
package com.taltalia.eyehd.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppState;
import app.common.ChoiceMode;
import app.model.Device;
import app.ui.picker.DateTimePopup;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 选择
 */
public class SelectChannelFrg extends BaseFrg implements View.OnClickListener, CheckBox.OnCheckedChangeListener, DateTimePopup.TimeSelectListener {

    private TextView tvDeviceName;

    private TextView tvTypeName;

    private CheckBox cbVideo;

    private CheckBox cbScheduled;

    private CheckBox cbManual;

    private CheckBox cbAlarm;

    private CheckBox cbAll;

    private CheckBox cbMotion;

    private CheckBox cbBlind;

    private CheckBox cbLoss;

    private CheckBox cbCross;

    private CheckBox cbArea;

    private CheckBox cbIn;

    private CheckBox cbOut;

    private CheckBox cbForget;

    private CheckBox cbPickup;

    private CheckBox cbMove;

    private CheckBox cbFace;

    private CheckBox cbLoitering;

    private CheckBox cbParking;

    private CheckBox cbGathering;

    /**
     * Numeric code of the checked type, sent to the results screen as "fileType". It is 0 until a
     * box is checked, and the initial setChecked in onCreateView sets it to 0 in alarm mode or 255
     * in video mode.
     */
    private int fileType;

    private ArrayList<Device> newdevices = new ArrayList<>();

    /**
     * Chooses the alarm-type group and alarm title when true, and the video-type group otherwise.
     * It must not change after onCreateView, because only the views for the chosen mode are looked
     * up.
     */
    private boolean isFromAlarm = false;

    /**
     * When set from the arguments, the type row is hidden, so fileType stays at the default chosen
     * in onCreateView.
     */
    private boolean isPicMode;

    /**
     * Saved and restored across recreation and passed to loadDevices.
     */
    private ChoiceMode choiceMode;

    /**
     * Filled by loadDevices from the selectDevs map and used only to build the device name label.
     */
    private List<Device> devList = new ArrayList<>();

    private Button btnPreviewDevList;

    private Button btnPlayback;

    private DateTimePopup timePicker;

    /**
     * Map from the "selectDevs" argument. Its values are copied into devList.
     */
    HashMap<Integer, Device> selectedDevs;

    /**
     * One Calendar shared with the DateTimePopup. refreshTimeText moves it back three days, and
     * each tap on a time field resets it to that field's text.
     */
    private Calendar calendar;

    private RelativeLayout rlChannelType;

    private TextView tvStartTime, tvEndTime;

    private LinearLayout llTypes, llAlarmTypes;

    /**
     * Boxes of the active group only. uncheckOthers clears every entry except the tapped one, so a
     * box missing from this list would stay checked next to another.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Which time field the popup is editing. NONE means neither field is highlighted, and the next
     * tap on either field opens the popup.
     */
    public enum TimeSelection {START, END, NONE}
    private int screenHeight;
    private int screenWidth;
    private View rootView;


    /**
     * setCompoundDrawables draws only within the bounds already set on the drawable, so the bounds
     * are first set to its minimum size.
     */
    private void setArrowIcon(int resId) {
        Drawable drawableRight = getResources().getDrawable(resId);
        drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
                drawableRight.getMinimumHeight());
        tvTypeName.setCompoundDrawables(null, null, drawableRight, null);
    }

    /**
     * The end time is set before the start time on purpose. When searchEndTime is empty, it shows
     * the untouched current time. When searchStartTime is empty, the shared calendar is then moved
     * back three days. For example, at 10th 14:30 the fields show 10th 14:30 and 7th 14:30.
     * Calendar is lenient by default, so on March 2 the start becomes Feb 27. A stored start time
     * is used as is, whatever the end time.
     */
    private void refreshTimeText() {
        Logger.info("---" + AppState.searchEndTime + "----" + AppState.searchStartTime);
        if (!TextUtils.isEmpty(AppState.searchEndTime)) {
            tvEndTime.setText(AppState.searchEndTime);
        } else {
            tvEndTime.setText(CommonUtils.formatDateMinute(calendar.getTime()));
        }

        if (!TextUtils.isEmpty(AppState.searchStartTime)) {
            tvStartTime.setText(AppState.searchStartTime);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 3);
            tvStartTime.setText(CommonUtils.formatDateMinute(calendar.getTime()));
        }
    }

    /**
     * Must run before refreshTimeText and before the group setup in onCreateView, which use
     * calendar, the time fields, btnPlayback and rlChannelType found here.
     */
    private void initViews() {
        btnPlayback = (Button) rootView.findViewById(R.id.to_playback);
        btnPlayback.setOnClickListener(this);
        calendar = Calendar.getInstance();

        rlChannelType = (RelativeLayout) rootView.findViewById(R.id.rl_channel_type);
        rlChannelType.setOnClickListener(this);

        tvStartTime = (TextView) rootView.findViewById(R.id.rb_starttime);
        tvEndTime = (TextView) rootView.findViewById(R.id.rb_endtime);
        timePicker = new DateTimePopup(getActivity(), 1, calendar, tvStartTime, tvEndTime, this);
        ImageView ivStartIndicator = (ImageView) rootView.findViewById(R.id.iv_left_indicator);
        ImageView ivEndIndicator = (ImageView) rootView.findViewById(R.id.iv_right_indicator);
        // A tap on a field that is not active makes it active, highlights it, dims the other field
        // and opens the popup there. It then loads that field's text into the calendar, so the
        // picker starts from the shown value. A second tap on the active field only clears the
        // selection.
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePicker.getTimeType() != TimeSelection.START) {
                    timePicker.setTimeType(TimeSelection.START);
                    tvStartTime.setTextColor(getResources().getColor(R.color.text_color_press));
                    tvEndTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
                    timePicker.showAt(tvStartTime);
                    calendar.setTime(CommonUtils.parseDateMinute(getViewText(tvStartTime)));
                    timePicker.setCalendar(calendar);
                } else {
                    resetTimeSelection();
                }
            }
        });
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePicker.getTimeType() != TimeSelection.END) {
                    timePicker.setTimeType(TimeSelection.END);
                    tvEndTime.setTextColor(getResources().getColor(R.color.text_color_press));
                    tvStartTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
                    timePicker.showAt(tvEndTime);
                    calendar.setTime(CommonUtils.parseDateMinute(getViewText(tvEndTime)));
                    timePicker.setCalendar(calendar);

                } else {
                    resetTimeSelection();
                }
            }
        });

        tvTypeName = (TextView) rootView.findViewById(R.id.tv_type_name);
        tvDeviceName = (TextView) rootView.findViewById(R.id.tv_device_name);
        btnPreviewDevList = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
        btnPreviewDevList.setVisibility(View.GONE);

    }

    @Override
    public void onTimeSelected() {
        resetTimeSelection();
    }

    public void resetTimeSelection() {
        timePicker.setTimeType(TimeSelection.NONE);
        tvStartTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
        tvEndTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
    }

    /**
     * Only the list for the current mode is touched, which matches the one view looked up in
     * onCreateView. Opening the list also ends any time editing.
     */
    public void showTypeList() {
        if (isFromAlarm) {
            llAlarmTypes.setVisibility(View.VISIBLE);
        } else {
            llTypes.setVisibility(View.VISIBLE);
        }
        resetTimeSelection();
    }

    /**
     * The selection comes from the static DeviceListFragment.checkedDevices, not from devList. A
     * copy is passed, as the next device list clears that static list while the results still
     * query with it on each resume. The start and end times are passed as the raw field text.
     */
    public void startPlayback() {
        // With no checked devices, nothing opens and a toast asks the user to choose a channel.
        if (DeviceListFragment.checkedDevices.size() > 0) {
            Bundle args = new Bundle();
            args.putSerializable("selectedDevices", new ArrayList<>(DeviceListFragment.checkedDevices));
            args.putInt("fileType", fileType);
            args.putString("startTime", getViewText(tvStartTime));
            args.putString("endTime", getViewText(tvEndTime));
            // The parent fragment must be a BaseFrg whose layout holds R.id.alarm_content. The
            // results fragment replaces this screen there.
            Fragment searchedAlarmFragment = new SearchedAlarmMsgFragment();
            searchedAlarmFragment.setArguments(args);
            ((BaseFrg) getParentFragment()).replaceChildFragment(R.id.alarm_content, searchedAlarmFragment, true);
        } else {
            showToastResource(R.string.select_chanel);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the type list of the current mode. isShown is also false when an ancestor is
            // hidden. A down arrow marks the list as open and a right arrow marks it as closed.
            case R.id.rl_channel_type:
                if (isFromAlarm) {
                    if (llAlarmTypes.isShown()) {
                        llAlarmTypes.setVisibility(View.GONE);
                        setArrowIcon(R.drawable.icon_arrowlistright);
                    } else {
                        showTypeList();
                        setArrowIcon(R.drawable.icon_arrowlistdown);
                    }
                } else {
                    if (llTypes.isShown()) {
                        llTypes.setVisibility(View.GONE);
                        setArrowIcon(R.drawable.icon_arrowlistright);
                    } else {
                        showTypeList();
                        setArrowIcon(R.drawable.icon_arrowlistdown);
                    }
                }
                break;

            case R.id.to_playback:
                startPlayback();
                break;
        }
    }

    /**
     * Unchecking a box calls onCheckedChanged with isChecked false, which does nothing. Making the
     * others clickable again frees the box that was locked by the previous choice. The tapped box
     * itself is left as it is.
     */
    private void uncheckOthers(CheckBox cb) {
        for (CheckBox checkBox : checkBoxes) {
            if (cb != checkBox) {
                checkBox.setChecked(false);
                checkBox.setClickable(true);
            }
        }
    }

    /**
     * Each mode maps its checked box to a fileType code, which is passed on as "fileType". The
     * checked box is then made unclickable, so tapping it cannot leave the group with nothing
     * selected. The codes are not in box order, for example manual = 4 and alarm = 2.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only listeners of the active group are registered, so just the ids of that group reach
        // this method. The codes are 0, 2–4, 10–17 and 19–21, and no box uses 18.
        if (isFromAlarm) {
            switch (buttonView.getId()) {
                case R.id.cb_all:
                    if (isChecked) {
                        uncheckOthers(cbAll);
                        tvTypeName.setText(getViewText(cbAll));
                        // The same numbers also appear in the video table below, for example 2 and
                        // 4, so the value of fileType alone does not tell which group set it.
                        fileType = 0;
                        cbAll.setClickable(false);
                    }

                    break;
                case R.id.cb_motion:
                    if (isChecked) {
                        uncheckOthers(cbMotion);
                        tvTypeName.setText(getViewText(cbMotion));
                        fileType = 2;
                        cbMotion.setClickable(false);
                    }

                    break;
                case R.id.cb_blind:
                    if (isChecked) {
                        uncheckOthers(cbBlind);
                        tvTypeName.setText(getViewText(cbBlind));
                        fileType = 3;
                        cbBlind.setClickable(false);
                    }

                    break;
                case R.id.cb_loss:
                    if (isChecked) {
                        uncheckOthers(cbLoss);
                        tvTypeName.setText(getViewText(cbLoss));
                        fileType = 4;
                        cbLoss.setClickable(false);
                    }

                    break;
                case R.id.cb_cross:
                    if (isChecked) {
                        uncheckOthers(cbCross);
                        tvTypeName.setText(getViewText(cbCross));
                        fileType = 10;
                        cbCross.setClickable(false);
                    }

                    break;
                case R.id.cb_area:
                    if (isChecked) {
                        uncheckOthers(cbArea);
                        tvTypeName.setText(getViewText(cbArea));
                        fileType = 11;
                        cbArea.setClickable(false);
                    }

                    break;
                case R.id.cb_in:
                    if (isChecked) {
                        uncheckOthers(cbIn);
                        tvTypeName.setText(getViewText(cbIn));
                        fileType = 12;
                        cbIn.setClickable(false);
                    }

                    break;
                case R.id.cb_out:
                    if (isChecked) {
                        uncheckOthers(cbOut);
                        tvTypeName.setText(getViewText(cbOut));
                        fileType = 13;
                        cbOut.setClickable(false);
                    }
                    break;
                case R.id.cb_foget:
                    if (isChecked) {
                        uncheckOthers(cbForget);
                        tvTypeName.setText(getViewText(cbForget));
                        fileType = 14;
                        cbForget.setClickable(false);
                    }
                    break;
                case R.id.cb_pickup:
                    if (isChecked) {
                        uncheckOthers(cbPickup);
                        tvTypeName.setText(getViewText(cbPickup));
                        fileType = 15;
                        cbPickup.setClickable(false);
                    }
                    break;
                case R.id.cb_move:
                    if (isChecked) {
                        uncheckOthers(cbMove);
                        tvTypeName.setText(getViewText(cbMove));
                        fileType = 16;
                        cbMove.setClickable(false);
                    }
                    break;
                case R.id.cb_face:
                    if (isChecked) {
                        uncheckOthers(cbFace);
                        tvTypeName.setText(getViewText(cbFace));
                        fileType = 17;
                        cbFace.setClickable(false);
                    }
                    break;
                case R.id.cb_loitering:
                    if (isChecked) {
                        uncheckOthers(cbLoitering);
                        tvTypeName.setText(getViewText(cbLoitering));
                        fileType = 19;
                        cbLoitering.setClickable(false);
                    }
                    break;
                case R.id.cb_parking:
                    if (isChecked) {
                        uncheckOthers(cbParking);
                        tvTypeName.setText(getViewText(cbParking));
                        fileType = 20;
                        cbParking.setClickable(false);
                    }
                    break;
                case R.id.cb_gathering:
                    if (isChecked) {
                        uncheckOthers(cbGathering);
                        tvTypeName.setText(getViewText(cbGathering));
                        fileType = 21;
                        cbGathering.setClickable(false);
                    }
                    break;
            }
        } else {
            // Video mode codes are 255 for the video box and 1, 4 and 2 for the three type boxes.
            switch (buttonView.getId()) {
                case R.id.cb_video:
                    if (isChecked) {
                        uncheckOthers(cbVideo);
                        tvTypeName.setText(getViewText(cbVideo));

                        fileType = 255;
                        cbVideo.setClickable(false); // 使得当前被选中的被禁止切换状态
                    }

                    break;
                case R.id.cb_type1:
                    if (isChecked) {
                        uncheckOthers(cbScheduled);
                        tvTypeName.setText(getViewText(cbScheduled));
                        fileType = 1;
                        cbScheduled.setClickable(false);
                    }


                    break;
                case R.id.cb_type2:
                    if (isChecked) {
                        uncheckOthers(cbManual);
                        tvTypeName.setText(getViewText(cbManual));
                        fileType = 4;
                        cbManual.setClickable(false);
                    }
                    break;
                case R.id.cb_type3:
                    if (isChecked) {
                        uncheckOthers(cbAlarm);
                        tvTypeName.setText(getViewText(cbAlarm));
                        fileType = 2;
                        cbAlarm.setClickable(false);
                    }
                    break;
            }
        }

    }

    public SelectChannelFrg() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Nothing is attached to a parent here. The returned view becomes the fragment's view.
        rootView = inflater.inflate(R.layout.activity_channel,null);
        // initViews must come first, because refreshTimeText needs the calendar and the time
        // fields it creates. The time fields are filled the same way in both modes.
        initViews();
        refreshTimeText();
        // Only isFromAlarm and choiceMode come back from saved state. isPicMode and the device
        // label are applied only when the screen is first created from its arguments.
        if (savedInstanceState != null) {
            Logger.info("savedInstanceState!=null");
            isFromAlarm = savedInstanceState.getBoolean("isFromAlarm", false);
            choiceMode = (ChoiceMode) savedInstanceState.getSerializable("choiceMode");
        } else {
            // The arguments must be set, because getArguments is used without a null check.
            // Without a choiceMode entry, the defaults stay in place: video mode, no device label
            // and the type row shown.
            Bundle args= getArguments();
            if (args.getSerializable("choiceMode") != null) {
                Logger.info("intent!=null");
                choiceMode = (ChoiceMode) args.getSerializable("choiceMode");
                isFromAlarm = args.getBoolean("isFromAlarm", false);
                // Devices are loaded only for the video search. In alarm mode, tvDeviceName keeps
                // its layout text.
                if (!isFromAlarm) {
                    loadDevices(choiceMode,args);
                }
                isPicMode = args.getBoolean("isPicMode", false);
                if (isPicMode) {
                    rlChannelType.setVisibility(View.GONE);
                }
            } else {
                Logger.info("savedInstanceState==null&&intent==null");
            }
        }
        // The group is wired only after the mode is known, because the two modes use different
        // views, titles and fileType tables.
        if (isFromAlarm) {
            setupTitleBar(rootView, getString(R.string.search_alarminfo), 15);
            llAlarmTypes = (LinearLayout) rootView.findViewById(R.id.ll_alarm_types);
            cbAll = (CheckBox) rootView.findViewById(R.id.cb_all);
            // The listener is set before setChecked(true), so the callback runs at once. It shows
            // the box text in tvTypeName, sets fileType to 0 and locks the box. checkBoxes is
            // still empty then, so no other box is changed.
            cbAll.setOnCheckedChangeListener(this);
            cbAll.setChecked(true);
            cbMotion = (CheckBox) rootView.findViewById(R.id.cb_motion);
            cbBlind = (CheckBox) rootView.findViewById(R.id.cb_blind);
            cbLoss = (CheckBox) rootView.findViewById(R.id.cb_loss);
            cbCross = (CheckBox) rootView.findViewById(R.id.cb_cross);
            cbArea = (CheckBox) rootView.findViewById(R.id.cb_area);
            cbIn = (CheckBox) rootView.findViewById(R.id.cb_in);
            cbOut = (CheckBox) rootView.findViewById(R.id.cb_out);
            cbForget = (CheckBox) rootView.findViewById(R.id.cb_foget);
            cbPickup = (CheckBox) rootView.findViewById(R.id.cb_pickup);
            cbMove = (CheckBox) rootView.findViewById(R.id.cb_move);
            cbFace = (CheckBox) rootView.findViewById(R.id.cb_face);
            cbLoitering = (CheckBox) rootView.findViewById(R.id.cb_loitering);
            cbParking = (CheckBox) rootView.findViewById(R.id.cb_parking);
            cbGathering = (CheckBox) rootView.findViewById(R.id.cb_gathering);

            cbMotion.setOnCheckedChangeListener(this);
            cbBlind.setOnCheckedChangeListener(this);
            cbLoss.setOnCheckedChangeListener(this);
            cbCross.setOnCheckedChangeListener(this);
            cbArea.setOnCheckedChangeListener(this);
            cbIn.setOnCheckedChangeListener(this);
            cbOut.setOnCheckedChangeListener(this);
            cbForget.setOnCheckedChangeListener(this);
            cbPickup.setOnCheckedChangeListener(this);
            cbMove.setOnCheckedChangeListener(this);
            cbFace.setOnCheckedChangeListener(this);
            cbLoitering.setOnCheckedChangeListener(this);
            cbParking.setOnCheckedChangeListener(this);
            cbGathering.setOnCheckedChangeListener(this);

            // All 15 alarm boxes are added. The order does not matter, because uncheckOthers
            // treats every entry the same way.
            checkBoxes.add(cbAll);
            checkBoxes.add(cbMotion);
            checkBoxes.add(cbBlind);
            checkBoxes.add(cbLoss);
            checkBoxes.add(cbCross);
            checkBoxes.add(cbArea);
            checkBoxes.add(cbLoitering);
            checkBoxes.add(cbParking);
            checkBoxes.add(cbGathering);
            checkBoxes.add(cbIn);
            checkBoxes.add(cbOut);
            checkBoxes.add(cbForget);
            checkBoxes.add(cbPickup);
            checkBoxes.add(cbMove);
            checkBoxes.add(cbFace);

            btnPlayback.setText(getString(R.string.search_video));

            // The search button is sized from the display, only in alarm mode. For example, 1080 ×
            // 1920 pixels gives a width of 270 and a height of 1920 / 18 = 106 after integer
            // division.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight(); // 屏幕高（像素，如：800p）
            ViewGroup.LayoutParams params = btnPlayback.getLayoutParams();
            params.width = screenWidth * 1 / 4;
            params.height = screenHeight / 18;
            btnPlayback.setLayoutParams(params);

        } else {
            setupTitleBar(rootView, getString(R.string.search_video),15);
            llTypes = (LinearLayout) rootView.findViewById(R.id.ll_types);

            cbVideo = (CheckBox) rootView.findViewById(R.id.cb_video);
            // As in alarm mode, the listener comes before setChecked(true), so fileType becomes
            // 255 and the video box is locked at once. The other listeners are added afterwards.
            cbVideo.setOnCheckedChangeListener(this);
            cbVideo.setChecked(true);

            cbScheduled = (CheckBox) rootView.findViewById(R.id.cb_type1);
            cbManual = (CheckBox) rootView.findViewById(R.id.cb_type2);
            cbAlarm = (CheckBox) rootView.findViewById(R.id.cb_type3);

            cbScheduled.setOnCheckedChangeListener(this);
            cbManual.setOnCheckedChangeListener(this);
            cbAlarm.setOnCheckedChangeListener(this);

            // The video box is added to the list too, so choosing a type box unchecks it and makes
            // it tappable again.
            checkBoxes.add(cbScheduled);
            checkBoxes.add(cbManual);
            checkBoxes.add(cbAlarm);
            checkBoxes.add(cbVideo);

        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFromAlarm", isFromAlarm);
        outState.putSerializable("choiceMode", choiceMode);
    }

    /**
     * The map values replace devList's contents. HashMap iteration order is unspecified, so the
     * "first" device shown is whichever comes out first. With more than one device the first name
     * is shown followed by "...", with one device its name is shown, and with none the label is
     * left as it is.
     */
    private void loadDevices(ChoiceMode choiceMode, Bundle args) {
            // The arguments must carry a map under "selectDevs". If the key is missing,
            // selectedDevs is null and values() throws. The choiceMode parameter is not read here.
            selectedDevs = (HashMap<Integer, Device>) args.get("selectDevs");
            Collection<Device> devs = selectedDevs.values();
            Log.i("devs", devs.size() + "");
            devList.clear();
            for (Device dev : devs) {
                devList.add(dev);

            }
            // For example, devices A and B give "A...", or "B..." depending on the map order, and
            // device A alone gives "A".
            if(devList.size()>1){
                Log.i("name1",devList.get(0).getDevicename());
                tvDeviceName.setText(devList.get(0).getDevicename()+"...");
            }else if(devList.size()==1){
                Log.i("name2",devList.get(0).getDevicename());
                tvDeviceName.setText(devList.get(0).getDevicename());
                Logger.info("device list size="+devList.size());
            }

    }


}
