/*
 * Three NumberPickers in a row (year, month and day) that report their changes to this class. A
 * year or month change first limits the day range to the month's real length through a Calendar,
 * then tells the listener. setCalendar sets all three wheels and tells the listener once. The
 * listener must be set before setCalendar or any wheel turn, since both call it.
 */
package com.taltalia.eyehd.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Year, month and day wheels side by side. The day wheel keeps to the length of the chosen
 * month; every change, and setCalendar, ends in the listener's applyPickedTime.
 */
public class DatePicker extends LinearLayout implements android.widget.NumberPicker.OnValueChangeListener {
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private NumberPicker.OnScrollListener listener;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = new NumberPicker(context, 1970, 2100);
        monthPicker = new NumberPicker(context, 1, 12);
        dayPicker = new NumberPicker(context, 1, 31);
        // Each wheel gets width 0 and weight 1, so the three share the row's width equally.
        for (NumberPicker picker : new NumberPicker[] {yearPicker, monthPicker, dayPicker}) {
            picker.setOnValueChangedListener(this);
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnScrollListener(NumberPicker.OnScrollListener listener) {
        this.listener = listener;
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /**
     * The month from 0 (January), as Calendar.MONTH counts.
     */
    public int getMonth() {
        return monthPicker.getValue() - 1;
    }

    public int getDay() {
        return dayPicker.getValue();
    }

    public void setCalendar(Calendar calendar) {
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // Days are fitted before the day is set, so a day such as 31 is not cut down by the
        // shorter month shown before. setValue does not notify value listeners, so the listener is
        // called here directly.
        fitDays();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        listener.applyPickedTime();
    }

    private void fitDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(getYear(), getMonth(), 1);
        // A smaller maximum pulls a higher day down to it; for example, day 31 becomes 30 on
        // moving to April, or 28 or 29 on moving to February.
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
        if (picker != dayPicker) {
            fitDays();
        }
        listener.applyPickedTime();
    }
}
