/*
 * Static logger that tags each message with the calling class, method and line, prefixed by a
 * global tag, and sends it to a pluggable LogPrinter or, when none is set, to android.util.Log.
 * Each level has its own public flag, checked before any stack work. The four log methods share
 * one shape: build the tag from getCaller, then pick the output.
 */
package com.taltalia.eyehd.utils;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    public static String tag = "qualvision";
    public static boolean debugEnabled = true;
    public static boolean errorEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warnEnabled = true;

    public static LogPrinter printer;

    private static String formatTag(StackTraceElement caller) {
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String innerTag = String.format("%s.%s(L:%d)", className, caller.getMethodName(),
                                        caller.getLineNumber());

        if (!TextUtils.isEmpty(tag)) {
            innerTag = tag + ":" + innerTag;
        }

        return innerTag;
    }

    public static void error(String msg) {
        // Checked first so a disabled level skips the stack-trace walk.
        if (!errorEnabled) {
            return;
        }

        String localTag = formatTag(getCaller());
        // Read once into a local so a printer cleared by another thread between the check and the
        // call is not used as null.
        LogPrinter localPrinter = printer;
        if (localPrinter != null) {
            localPrinter.error(localTag, msg);
        } else {
            Log.e(localTag, msg);
        }
    }

    public static void info(String msg) {
        if (!infoEnabled) {
            return;
        }

        String localTag = formatTag(getCaller());
        LogPrinter localPrinter = printer;
        if (localPrinter != null) {
            localPrinter.info(localTag, msg);
        } else {
            Log.i(localTag, msg);
        }
    }

    public static void warn(String msg) {
        if (!warnEnabled) {
            return;
        }

        String localTag = formatTag(getCaller());
        LogPrinter localPrinter = printer;
        if (localPrinter != null) {
            localPrinter.warn(localTag, msg);
        } else {
            Log.w(localTag, msg);
        }
    }

    public static void debug(String msg) {
        if (!debugEnabled) {
            return;
        }

        String localTag = formatTag(getCaller());
        LogPrinter localPrinter = printer;
        if (localPrinter != null) {
            localPrinter.debug(localTag, msg);
        } else {
            Log.d(localTag, msg);
        }
    }

    public static StackTraceElement getCaller() {
        // The fixed index 4 assumes getCaller is called straight from one of the four log methods,
        // which are called by the code to be tagged; calling it from elsewhere or adding a wrapper
        // layer reports a different frame.
        return Thread.currentThread().getStackTrace()[4];
    }

    /**
     * Setting Logger.printer to an implementation replaces all android.util.Log output; each
     * method receives the built tag and the message.
     */
    public interface LogPrinter {
        void error(String tag, String msg);

        void info(String tag, String msg);

        void warn(String tag, String msg);

        void debug(String tag, String msg);
    }
}
