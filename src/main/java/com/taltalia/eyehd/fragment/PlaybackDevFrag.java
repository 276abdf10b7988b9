/*
 * Builds the playback side panel: a start and end time edited through a DateTimePopup, a
 * single-choice set of record-type check boxes, and two tabs that swap a device list or collected
 * channel list into one container. onCreateView inflates the layout, then wires the time rows and
 * type boxes, the type-list header and the tabs, in that order. The checked type's code and the
 * two time views sit in static fields, so every instance shares them and the most recent view
 * creation replaces them. The tabs also write PlaybackFragment.listMode to record which list is
 * showing.
 */
package com.taltalia.eyehd.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppState;
import app.ui.picker.DateTimePopup;

import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlaybackDevFrag extends Fragment implements CompoundButton.OnCheckedChangeListener, DateTimePopup.TimeSelectListener {
    /**
     * Static, so each onCreateView overwrites these with the newly inflated views and any reader
     * outside the instance sees only the latest ones.
     */
    public static TextView startTimeView;
    public static TextView endTimeView;
    public TextView typeNameText;
    /**
     * Static code of the currently checked type box, set only in onCheckedChanged; initViews
     * checks the video box, so after creation it holds that box's code.
     */
    public static int channelType;
    private View rootView;
    /**
     * Scratch calendar shared by initTimeDisplay and both time-row listeners; each listener
     * reloads it from the displayed text before handing it to the popup.
     */
    private Calendar calendar;

    private DateTimePopup timePicker;
    private long lastRefreshTime;
    private TextView typeNameView;

    private RelativeLayout channelTypeLayout;
    private LinearLayout typeListLayout;

    private CheckBox type1CheckBox;
    private CheckBox type2CheckBox;
    private CheckBox type3CheckBox;
    private CheckBox videoCheckBox;

    /**
     * All four type boxes, video included; uncheckOthers walks this list so the boxes act as a
     * single choice.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();

    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;

    private ImageView device1Icon;
    private ImageView device2Icon;
    /**
     * Starts false, matching the down arrow set in initChannelType; each header click flips it.
     */
    private boolean typeListHidden = false;

    private void initViews() {

        // Starts at the current time; initTimeDisplay may move it back three days.
        calendar = Calendar.getInstance();
        // Must be looked up before the video box is checked below, because that check fires
        // onCheckedChanged, which writes the type label into this view.
        typeNameView = (TextView) rootView.findViewById(R.id.tv_type_name);

        startTimeView = (TextView) rootView.findViewById(R.id.tv_playback_start_time_date);
        endTimeView = (TextView) rootView.findViewById(R.id.tv_playback_end_time_date);

        // The popup gets both time views and this fragment as listener, so onTimeSelected runs
        // after a pick.
        timePicker = new DateTimePopup(getActivity(), 0, calendar, startTimeView, endTimeView, this);

        lastRefreshTime = System.currentTimeMillis();

        initTimeDisplay();

        startTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_start_time);
        endTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_end_time);

        // Tapping the start row toggles: if the popup is already in start mode the tap only clears
        // the selection; otherwise it switches to start mode, highlights the start text, dims the
        // end text and shows the popup at the start view.
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePicker.getTimeType() == SelectChannelFrg.TimeSelection.START)
                    clearTimeSelection();
                else {
                    timePicker.setTimeType(SelectChannelFrg.TimeSelection.START);
                    startTimeView.setTextColor(getResources().getColor(R.color.text_color_press));
                    endTimeView.setTextColor(getResources().getColor(R.color.desalt_textcolor));
                    timePicker.showAt(startTimeView);
                    // Loads the calendar from the shown text, parsed to the minute, so the popup
                    // opens on the current start value rather than on whatever date the calendar
                    // last held.
                    calendar.setTime(CommonUtils.parseDateMinute(getTextOf(startTimeView)));
                    timePicker.setCalendar(calendar);
                }
            }
        });

        // Same toggle as the start row, with the roles of the two time views swapped.
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePicker.getTimeType() == SelectChannelFrg.TimeSelection.END)
                    clearTimeSelection();
                else {
                    timePicker.setTimeType(SelectChannelFrg.TimeSelection.END);
                    endTimeView.setTextColor(getResources().getColor(R.color.text_color_press));
                    startTimeView.setTextColor(getResources().getColor(R.color.desalt_textcolor));
                    timePicker.showAt(endTimeView);
                    calendar.setTime(CommonUtils.parseDateMinute(getTextOf(endTimeView)));
                    timePicker.setCalendar(calendar);
                }
            }
        });


        videoCheckBox = (CheckBox) rootView.findViewById(R.id.cb_video);
        videoCheckBox.setOnCheckedChangeListener(this);
        // Checked before the other boxes are found and before the list is filled, so the listener
        // runs uncheckOthers over an empty list and only sets the video code, label and
        // clickability.
        videoCheckBox.setChecked(true);
        type1CheckBox = (CheckBox) rootView.findViewById(R.id.cb_type1);
        type2CheckBox = (CheckBox) rootView.findViewById(R.id.cb_type2);
        type3CheckBox = (CheckBox) rootView.findViewById(R.id.cb_type3);
        type1CheckBox.setOnCheckedChangeListener(this);
        type2CheckBox.setOnCheckedChangeListener(this);
        type3CheckBox.setOnCheckedChangeListener(this);
        checkBoxes.add(type1CheckBox);
        checkBoxes.add(type2CheckBox);
        checkBoxes.add(type3CheckBox);
        checkBoxes.add(videoCheckBox);
    }

    /**
     * Uses the AppState strings when they hold text; otherwise end becomes now and start three
     * days earlier, both formatted to the minute.
     */
    private void initTimeDisplay() {

        Logger.info("-------" + AppState.endTime + "----" + AppState.startTime);

        if (!TextUtils.isEmpty(AppState.endTime)) {

            endTimeView.setText(AppState.endTime);

        } else {

            // The end view is filled first because the start fallback below moves the shared
            // calendar back.
            endTimeView.setText(CommonUtils.formatDateMinute(calendar.getTime()));
        }


        if (!TextUtils.isEmpty(AppState.startTime)) {

            startTimeView.setText(AppState.startTime);

        } else {
            // Calendar is lenient by default, so a day below 1 rolls into the previous month: on
            // the 2nd, 2 - 3 = -1 becomes the second-to-last day of the month before.
            calendar.set(Calendar.DATE, (calendar.get(Calendar.DATE) - 3));
            startTimeView.setText(CommonUtils.formatDateMinute(calendar.getTime()));
        }
    }

    /**
     * Sets up the header that shows or hides the type list, with an arrow to the right of the type
     * name showing the state.
     */
    private void initChannelType() {
        channelTypeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_channel_type_playback);
        typeListLayout = (LinearLayout) rootView.findViewById(R.id.ll_types_playback);
        // Same view id as typeNameView, so both fields point at one TextView.
        typeNameText = (TextView) rootView.findViewById(R.id.tv_type_name);


        Drawable drawable = getResources().getDrawable(R.drawable.icon_arrowlistdown);
        // setCompoundDrawables draws with the drawable's own bounds, so a square size is set
        // first: a screenSize of 1400 gives 1400 / 70 = 20, a 20 by 20 icon.
        drawable.setBounds(0, 0, AppState.screenSize / 70, AppState.screenSize / 70);
        typeNameText.setCompoundDrawables(null, null, drawable, null);

        channelTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click flips typeListHidden and swaps the arrow: down while the list is
                // visible, right while it is GONE and takes no space.
                if (typeListHidden) {

                    typeListLayout.setVisibility(View.VISIBLE);
                    typeListHidden = false;
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_arrowlistdown);
                    drawable.setBounds(0, 0, AppState.screenSize / 70, AppState.screenSize / 70);
                    typeNameText.setCompoundDrawables(null, null, drawable, null);
                } else {
                    typeListLayout.setVisibility(View.GONE);
                    typeListHidden = true;
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_arrowlistright);
                    drawable.setBounds(0, 0, AppState.screenSize / 70, AppState.screenSize / 70);
                    typeNameText.setCompoundDrawables(null, null, drawable, null);
                }
            }
        });
    }

    /**
     * Two tabs each replace the list container with a new device list or collected channel list
     * fragment, swap which icon looks selected, and store 1 or 2 in PlaybackFragment.listMode.
     */
    private void initDeviceTabs() {
        device1Icon = (ImageView) rootView.findViewById(R.id.iv_devlist_1_playback);
        device2Icon = (ImageView) rootView.findViewById(R.id.iv_devlist_2_playback);
        device1Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh fragment is made on every tap; replace removes whatever the container
                // held before.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment_playback, new DeviceListFragment());
                fragmentTransaction.commit();
                device1Icon.setImageResource(R.drawable.btn_device_option1_pre);
                device1Icon.setBackgroundResource(R.drawable.device_white_backgroud);
                device2Icon.setImageResource(R.drawable.btn_device_option2);
                device2Icon.setBackgroundResource(R.drawable.device_gray_backgroud);
                //记录当前选中的列表（设备列表／通道列表）
                PlaybackFragment.listMode = 1;
            }
        });
        device2Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment_playback, new CollectChannelListFragment());
                fragmentTransaction.commit();
                device1Icon.setImageResource(R.drawable.btn_device_option1);
                device1Icon.setBackgroundResource(R.drawable.device_gray_backgroud);
                device2Icon.setImageResource(R.drawable.btn_device_option2_pre);
                device2Icon.setBackgroundResource(R.drawable.device_white_backgroud);
                PlaybackFragment.listMode = 2;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playback_dev, container, false);
        // All three helpers look up views in rootView, so inflation has to come first.
        initViews();
        initChannelType();
        initDeviceTabs();
        return rootView;
    }


    /**
     * Showing restores all four boxes; hiding leaves only video visible and checks it, which
     * through onCheckedChanged unchecks any hidden type box and sets the video code. If video is
     * already checked, setChecked(true) changes nothing and fires no callback.
     */
    public void setTypeVisible(boolean isVisible) {
        if (isVisible) {
            videoCheckBox.setVisibility(View.VISIBLE);
            type1CheckBox.setVisibility(View.VISIBLE);
            type2CheckBox.setVisibility(View.VISIBLE);
            type3CheckBox.setVisibility(View.VISIBLE);
        } else {
            videoCheckBox.setVisibility(View.VISIBLE);
            videoCheckBox.setChecked(true);
            type1CheckBox.setVisibility(View.GONE);
            type2CheckBox.setVisibility(View.GONE);
            type3CheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * 时间选择后回调，只做与取消选择同样的处理
     */
    @Override
    public void onTimeSelected() {
        clearTimeSelection();
    }

    /**
     * Puts the picker in NONE mode and dims both time texts, so the next tap on either row opens
     * the popup again.
     */
    public void clearTimeSelection() {
        timePicker.setTimeType(SelectChannelFrg.TimeSelection.NONE);
        startTimeView.setTextColor(getResources().getColor(R.color.desalt_textcolor));
        endTimeView.setTextColor(getResources().getColor(R.color.desalt_textcolor));
    }

    /**
     * Keeps exactly one box checked: a box turning checked unchecks the others, stores its code in
     * channelType, copies its label to the type name and becomes unclickable so a tap can't
     * uncheck it. Uncheck events, including those fired by uncheckOthers, do nothing. For example,
     * tapping type2 while video is checked sets channelType to 4 and makes video clickable again.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        switch (checkBox.getId()) {
            case R.id.cb_video:
                if (isChecked == true) {
                    uncheckOthers(videoCheckBox);
                    channelType = 255;//不要改这值
                    typeNameView.setText(getTextOf(videoCheckBox));
                    videoCheckBox.setClickable(false);
                }
                break;
            case R.id.cb_type1:
                if (isChecked == true) {
                    uncheckOthers(type1CheckBox);
                    channelType = 1;//不要改这值
                    typeNameView.setText(getTextOf(type1CheckBox));
                    type1CheckBox.setClickable(false);
                }
                break;
            case R.id.cb_type2:
                if (isChecked == true) {
                    uncheckOthers(type2CheckBox);
                    channelType = 4;//不要改这值
                    typeNameView.setText(getTextOf(type2CheckBox));
                    type2CheckBox.setClickable(false);
                }
                break;
            case R.id.cb_type3:
                if (isChecked == true) {
                    uncheckOthers(type3CheckBox);
                    channelType = 2;//不要改这值
                    typeNameView.setText(getTextOf(type3CheckBox));
                    type3CheckBox.setClickable(false);
                }
                break;

            default:
                break;
        }
    }



    /**
     * Unchecks and re-enables every listed box except the given one, comparing by reference.
     */
    private void uncheckOthers(CheckBox thisCheckBox) {
        for(CheckBox box : checkBoxes) {
            if(thisCheckBox!=box) {
                box.setChecked(false);
                box.setClickable(true);
            }
        }
    }
    /**
     * EditText, Button and CheckBox all extend TextView, so the first test returns the text for
     * any of them; any other object, null included, logs a warning and yields an empty string.
     */
    public String getTextOf(Object view) {
        if(view instanceof TextView)
            return ((TextView)view).getText().toString();
        else if(view instanceof EditText)
            return ((EditText)view).getText().toString();
        else if(view instanceof Button)
            return ((Button)view).getText().toString();
        else if(view instanceof CheckBox)
            return ((CheckBox)view).getText().toString();
        else {
            Logger.warn("类型转换异常");
            return "";
        }
    }


}
