/*
 * Popup with a date picker and a time picker that writes the picked date and time into one of two
 * TextViews and into AppState. It keeps the start before the end and no more than three days from
 * it. setTimeType chooses which view applyPickedTime updates. index chooses the AppState pair: 0
 * writes startTime/endTime, 1 writes searchStartTime/searchEndTime. showAt sets two one-shot
 * flags, so the first two applyPickedTime calls after showing write nothing. A touch outside the
 * content closes the popup and notifies the listener.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.common.AppState;
import com.taltalia.eyehd.fragment.SelectChannelFrg;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.picker.DatePicker;
import com.taltalia.eyehd.widget.picker.NumberPicker;
import com.taltalia.eyehd.widget.picker.TimePicker;
import com.spcprocloudhd.eyehd.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePopup extends PopupWindow implements NumberPicker.OnScrollListener {

    /**
     * Set by showAt. The next applyPickedTime clears it and returns without writing anything.
     */
    public boolean suppressScrollUpdate = false;

    /**
     * Also set by showAt. The second applyPickedTime call after showing consumes it, so the third
     * call is the first that writes.
     */
    public boolean suppressPickerUpdate = false;


    public TimeSelectListener listener;

    public interface TimeSelectListener {
        void onTimeSelected();
    }

    private LayoutInflater inflater;

    private View contentView;

    private SelectChannelFrg.TimeSelection timeType;

    private DatePicker datePicker;

    private TimePicker timePicker;

    /**
     * This is the caller's Calendar, held by reference. applyPickedTime and onScroll change it in
     * place, so the caller sees every change.
     */
    private Calendar calendar;

    private TextView startView;
    private TextView endView;
    private int index;

    public DateTimePopup(Context context, int index, Calendar calendar, TextView startView, TextView endView, TimeSelectListener listener) {
        this.calendar = calendar;
        this.startView = startView;
        this.endView = endView;
        this.listener = listener;
        this.index = index;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.date_popuwindow, null, true);
        datePicker = (DatePicker) contentView.findViewById(R.id.datePicker);
        timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);

        datePicker.setOnScrollListener(this);
        timePicker.setOnScrollListener(this);

        setContentView(contentView);
        setWidth(DensityUtils.dpToPx(context, 280.0F));
        setHeight(DensityUtils.dpToPx(context, 150.0F));
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches inside the content, plus a 15 px margin on the right and bottom, go on
                // to the pickers. Any other touch closes the popup and fires onTimeSelected,
                // including one at x or y of exactly 0 or below.
                if (event.getX() > 0 && event.getX() < v.getWidth() + 15 && event.getY() > 0 && event.getY() < v.getHeight() + 15) {
                    Logger.info("------onTouch"+event.getX()+"-----"+event.getY()+"-------------"+v.getWidth()+"----"+v.getHeight());
                    return false;
                }
                dismiss();
                // The listener is called after applyPickedTime has already written the views and
                // AppState, so it reads the final values.
                DateTimePopup.this.listener.onTimeSelected();
                return true;
            }
        });
    }

    public void setTimeType(SelectChannelFrg.TimeSelection timeType) {
        this.timeType = timeType;
    }

    @Override
    public void applyPickedTime() {
        if (suppressScrollUpdate) {
            suppressScrollUpdate = false;
            return;
        }

        if (suppressPickerUpdate) {
            suppressPickerUpdate = false;
            return;
        }
        // Only the date, hour and minute are set; seconds and milliseconds keep whatever the
        // calendar already held.
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
        calendar.set(Calendar.MINUTE, timePicker.getMinute());
        // date is taken before any adjustment below changes calendar, so both comparisons use the
        // time actually picked.
        Date date = calendar.getTime();
        if (this.timeType == SelectChannelFrg.TimeSelection.START) {
            Logger.info("tvStartTime");
            String time = CommonUtils.formatDateMinute(calendar.getTime());
            startView.setText(time);

            if (0 == index) {
                AppState.startTime = time;
            }else if (1 == index){
                AppState.searchStartTime = time;
            }

            // The end is read back from the view's minute-precision text, so the comparison uses
            // whatever that view shows now.
            Long endTime = parseTime(endView.getText().toString());

            Long pickedTime = date.getTime();
            if (pickedTime >= endTime) {
                // The end is pushed one minute after the picked start. Example: start 10:30 with
                // end showing 10:30 gives end 10:31. Calendar is lenient, so minute 59 + 1 rolls
                // over to the next hour.
                calendar.set(Calendar.MINUTE, timePicker.getMinute() + 1);
                String text = CommonUtils.formatDateMinute(calendar.getTime());
                endView.setText(text);
                if (0 == index) {
                    AppState.endTime = text;
                }else if (1 == index){
                    AppState.searchEndTime = text;
                }
            } else if (endTime - pickedTime > 3*24*60*60*1000) {
                Calendar limitCalendar = Calendar.getInstance();
                limitCalendar.setTime(date);
                limitCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);
                String text = CommonUtils.formatDateMinute(limitCalendar.getTime());
                endView.setText(text);
                if (0 == index) {
                    AppState.endTime = text;
                }else if (1 == index){
                    AppState.searchEndTime = text;
                }
            }

        } else if (this.timeType == SelectChannelFrg.TimeSelection.END) {
            Logger.info("tvEndTime");
            String time = CommonUtils.formatDateMinute(calendar.getTime());
            endView.setText(time);
            if (0 == index) {
                AppState.endTime = time;
            }else if (1 == index){
                AppState.searchEndTime = time;
            }

            Long startTime = parseTime(startView.getText().toString());
            Long pickedTime = date.getTime();
            Logger.info("endTime date = " + date.toLocaleString());
            // This mirrors the start case. Example: end 10:30 with start showing 10:45 sets minute
            // 29, so start shows 10:29. Minute 0 - 1 rolls back to 59 of the previous hour.
            if (pickedTime <= startTime) {
                calendar.set(Calendar.MINUTE, timePicker.getMinute() - 1);
                String text = CommonUtils.formatDateMinute(calendar.getTime());
                startView.setText(text);
                if (0 == index) {
                    AppState.startTime = text;
                }else if (1 == index){
                    AppState.searchStartTime = text;
                }
            } else if (pickedTime - startTime > 3*24*60*60*1000) {
                Calendar limitCalendar = Calendar.getInstance();
                limitCalendar.setTime(date);
                limitCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 3);
                String text = CommonUtils.formatDateMinute(limitCalendar.getTime());
                startView.setText(text);
                if (0 == index) {
                    AppState.startTime = text;
                }else if (1 == index){
                    AppState.searchStartTime = text;
                }
            }
        }
    }

    public SelectChannelFrg.TimeSelection getTimeType() {
        return timeType;
    }

    public void showAt(View anchor) {
        // Both flags are set before showing, so the picker updates caused by opening the popup
        // skip the first two applyPickedTime calls.
        suppressScrollUpdate = true;
        suppressPickerUpdate = true;
        Logger.info("----------"+ anchor.getWidth());
        //设置模式和位置
        this.showAsDropDown(anchor,0,0);
    }

    /**
     * This seeds only the two pickers. applyPickedTime still writes to the Calendar given to the
     * constructor.
     */
    public void setCalendar(Calendar calendar) {
        datePicker.setCalendar(calendar);
        timePicker.setCalendar(calendar);
    }


    @Override
    public void onScroll(NumberPicker view, int scrollState) {
        // Only scrolls of the view with id time_hours act. Scroll state 0 sets the day to the date
        // picker's day + 1; any other state sets it to day − 1. The result is pushed back into the
        // date picker.
        switch (view.getId()){
            case R.id.time_hours:
                if (scrollState == 0){
                    calendar.set(Calendar.DAY_OF_MONTH,datePicker.getDay() + 1);
                    datePicker.setCalendar(calendar);
                }else {
                    calendar.set(Calendar.DAY_OF_MONTH,datePicker.getDay() - 1);
                    datePicker.setCalendar(calendar);
                }
                break;
        }
    }

    /**
     * Turns a view's displayed text into epoch milliseconds, so it can be compared with the picked
     * time.
     */
    private Long parseTime(String selectDate) {
        Date date = CommonUtils.parseDateMinute(selectDate);
        Logger.info("date = " + date.toLocaleString());
        return date.getTime();
    }
}
