package com.taltalia.eyehd.utils;

import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;

import java.util.Calendar;

/**
 * Start and end of a recording on a device as Calendars, for the playback time ruler.
 */
public class VideoFileTimeUtils {

    public static Calendar getStartCalendar(TVideoFile file) {
        return toCalendar(file.start);
    }

    public static Calendar getEndCalendar(TVideoFile file) {
        return toCalendar(file.end);
    }

    private static Calendar toCalendar(Date_Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(time.year, time.month - 1, time.day, time.hour, time.minute, time.second);
        return calendar;
    }
}
