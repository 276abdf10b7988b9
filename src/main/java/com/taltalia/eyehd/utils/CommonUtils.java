package com.taltalia.eyehd.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by the screens: dates, file kinds, network, screen and package facts.
 */
public class CommonUtils {

    /** Parses the start of text with pattern; trailing text (such as a file suffix) is allowed. Null on failure. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format.parse(text, new ParsePosition(0));
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static boolean isImageFile(String path) {
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".jpeg") || lower.endsWith(".jpg") || lower.endsWith(".png");
    }

    public static boolean isVideoFile(String path) {
        return path.toLowerCase(Locale.US).endsWith(".mp4");
    }
}
