package com.taltalia.eyehd.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.Player.Core.PlayerClient;
import com.taltalia.eyehd.app.AndroidApplication;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by the screens: dates, file kinds, network, screen and package facts.
 */
public class CommonUtils {
    private static final String MINUTE_PATTERN = "yyyy-MM-dd HH:mm";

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

    /** The time pickers' text: "yyyy-MM-dd HH:mm". */
    public static String formatDateMinute(Date date) {
        return formatDate(date, MINUTE_PATTERN);
    }

    /** Reads {@link #formatDateMinute} text back; null on failure. */
    public static Date parseDateMinute(String text) {
        return parseDate(text, MINUTE_PATTERN);
    }

    public static boolean isImageFile(String path) {
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".jpeg") || lower.endsWith(".jpg") || lower.endsWith(".png");
    }

    public static boolean isVideoFile(String path) {
        return path.toLowerCase(Locale.US).endsWith(".mp4");
    }

    /** MIME type of the app's media files by suffix; the wildcard type for anything else. */
    public static String getMimeType(String path) {
        if (isVideoFile(path)) {
            return "video/mp4";
        }
        if (isImageFile(path)) {
            return path.toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
        }
        return "*/*";
    }

    /** True when some activity can take the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Folder where the SDK keeps its configuration: the app's files directory. */
    public static String getConfigPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Height of the system status bar in pixels, 0 if the system gives none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Width and height of the screen in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** True when v is an EditText and the touch lies outside it on the screen. */
    public static boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (!(v instanceof EditText)) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** Shows bitmap in view, fading it in over the previous content when fade is true. */
    public static void setImageWithFade(ImageView view, Bitmap bitmap, boolean fade) {
        if (!fade) {
            view.setImageBitmap(bitmap);
            return;
        }
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(view.getResources(), bitmap)});
        view.setImageDrawable(drawable);
        drawable.startTransition(200);
    }

    /** The app's version code, 0 when the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Whether the sorted array holds value. */
    public static boolean containsValue(Integer[] sorted, int value) {
        return Arrays.binarySearch(sorted, value) >= 0;
    }

    public static PlayerClient getPlayerClient() {
        return AndroidApplication.getInstance().getPlayerClient();
    }
}
