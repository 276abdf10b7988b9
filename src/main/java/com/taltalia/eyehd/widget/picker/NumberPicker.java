package com.taltalia.eyehd.widget.picker;

import android.content.Context;

/**
 * One wheel of DatePicker or TimePicker, showing its values with two digits.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /**
     * applyPickedTime follows every change of a picker's value; onScroll reports the hour wheel
     * wrapping, with state 0 past midnight forward and 1 back.
     */
    public interface OnScrollListener {
        void applyPickedTime();

        void onScroll(NumberPicker view, int scrollState);
    }

    public NumberPicker(Context context, int min, int max) {
        super(context);
        setMinValue(min);
        setMaxValue(max);
        setFormatter(new Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
    }
}
