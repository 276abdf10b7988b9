package com.taltalia.eyehd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.LoginActivity;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.StorageUtil;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does, for the tests: start it, type, tap, and follow the screens it opens. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Lets the main thread run what is due within the given seconds of the app's clock. */
    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Starts the activity that from has started last, as the host would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle(1);
        return activity;
    }

    /**
     * Answers the permission screen that from opened last, if any, as a user who allows or refuses
     * what it asks, and lets the answer reach the app. False when from opened none.
     */
    public static boolean answerPermissions(Activity from, boolean allow) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !PermissionActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return false;
        }
        shadowOf(from).getNextStartedActivity();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(1);
        return true;
    }

    /**
     * A person's next tap comes a while after the last: the app drops a tap that comes within a
     * second of the last one by the real clock, which a test's taps (fast or slow) would hit.
     */
    public static void noFastTap() {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
    }

    /** The names of the files in the app's folder dir on the shared storage. */
    public static String[] files(String dir) {
        String[] names = new File(StorageUtil.getInstance().getExternalDir() + "/EyeHD/" + dir).list();
        return names == null ? new String[0] : names;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle(1);
    }

    /** Makes an account on the cloud server, as RegisterActivity does. */
    public static void register(String user, String password) {
        Handler handler = new Handler(Looper.getMainLooper());
        ClientCore.getInstance().connect(RuntimeEnvironment.getApplication(), handler);
        ClientCore.getInstance().register(user, password, user + "@example.com", handler);
        idle(1);
    }

    /** A user who has seen the guide and has an account starts the app and logs in on the login screen. */
    public static MainActivity login(String user, String password) throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setGuideShown(true);
        register(user, password);
        LoginActivity login = (LoginActivity) StartApp.launch();
        type(login, R.id.et_username_login, user);
        type(login, R.id.et_password_login, password);
        tap(login, R.id.bt_login_new);
        return next(login, MainActivity.class);
    }
}
