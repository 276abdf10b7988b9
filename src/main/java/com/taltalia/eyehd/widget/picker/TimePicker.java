/*
 * Two NumberPickers side by side, hours 0 to 23 and minutes 0 to 59, that report each value change
 * to one listener. Only a one-step hour jump between 23 and 0 counts as a wrap. Any other change,
 * and setCalendar, goes only to applyPickedTime.
 */
package com.taltalia.eyehd.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.spcprocloudhd.eyehd.R;

import java.util.Calendar;

/**
 * Hour (id R.id.time_hours) and minute wheels, both wrapping. When the hour wheel wraps past
 * midnight the listener's onScroll hears of it (state 0 forward, 1 back) before applyPickedTime.
 */
public class TimePicker extends LinearLayout implements android.widget.NumberPicker.OnValueChangeListener {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private NumberPicker.OnScrollListener listener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourPicker = new NumberPicker(context, 0, 23);
        // With this fixed id, findViewById(R.id.time_hours) on an ancestor finds the hour wheel.
        hourPicker.setId(R.id.time_hours);
        minutePicker = new NumberPicker(context, 0, 59);
        for (NumberPicker picker : new NumberPicker[] {hourPicker, minutePicker}) {
            picker.setOnValueChangedListener(this);
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnScrollListener(NumberPicker.OnScrollListener listener) {
        this.listener = listener;
    }

    public int getHourOfDay() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public void setCalendar(Calendar calendar) {
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
        // setValue does not notify value listeners, so the listener is called here directly, and
        // setCalendar never reports a wrap.
        listener.applyPickedTime();
    }

    @Override
    public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
        // For example, turning the hours from 23 to 0 calls onScroll(hourPicker, 0) and then
        // applyPickedTime, so whatever the listener changes in onScroll is already in place when
        // applyPickedTime runs.
        if (picker == hourPicker && oldVal == 23 && newVal == 0) {
            listener.onScroll(hourPicker, 0);
        } else if (picker == hourPicker && oldVal == 0 && newVal == 23) {
            listener.onScroll(hourPicker, 1);
        }
        listener.applyPickedTime();
    }
}
