package com.Player.Source;

import java.util.Calendar;

/**
 * Stand-in for the device SDK's date and time record (month 1-12).
 */
public class Date_Time {
    public int year, month, day, hour, minute, second;

    /** The current local date and time. */
    public Date_Time() {
        this(System.currentTimeMillis());
    }

    public Date_Time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
    }

    public long toMillis() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
