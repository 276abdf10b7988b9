/*
 * Robolectric tests that drive the app's screens by taps and typing, from a launch through
 * StartApp to the main screen, with accounts and devices put on ClientCore through
 * AppDriver.register, login and addDevice. Before each test, newProcess clears static state that a
 * real new process would not carry. The helpers build on each other: loginScreen marks the guide
 * as seen and launches, logIn fills the login screen and returns the MainActivity it starts, and
 * tapMenuRow opens the side menu from the Settings tab. A test that taps the same screen again
 * within a second calls waitTap first.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.idle;
import static com.taltalia.eyehd.AppDriver.next;
import static com.taltalia.eyehd.AppDriver.noFastTap;
import static com.taltalia.eyehd.AppDriver.register;
import static com.taltalia.eyehd.AppDriver.tap;
import static com.taltalia.eyehd.AppDriver.text;
import static com.taltalia.eyehd.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.common.AppState;

import com.Player.web.response.ResponseDevList;
import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.ForgotPassActivity;
import com.taltalia.eyehd.activity.HelloActivity;
import com.taltalia.eyehd.activity.LoginActivity;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.activity.RegisterActivity;
import com.taltalia.eyehd.service.GetPushAlarmService;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account jobs as a user does them: the first-run guide, register, log in (remember password,
 * auto-login), guest login, forgotten password, log out and exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    private static AppSettings settings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Before
    public void newProcess() {
        // A new process has no earlier tap that the app's tap filter would hold this test's first tap against,
        // and no mobile-data prompt or answer to it.
        noFastTap();
        // MainActivity keeps the prompt in a static field, which lasts from one test to the next
        // in the same JVM unless it is cleared here.
        ReflectionHelpers.setStaticField(MainActivity.class, "mobileDataDialog", null);
        AppState.mobileDataAccepted = false;
    }

    /** Buttons drop a second tap within a second of wall time. */
    private static void waitTap() throws InterruptedException {
        // 1100 ms passes the one-second window with 100 ms to spare; the filter reads wall time,
        // so a real sleep is needed rather than advancing the looper.
        Thread.sleep(1100);
    }

    /** The login screen of a user who has seen the guide. */
    private static LoginActivity loginScreen() throws Exception {
        // The guide flag is set first so the launch lands on LoginActivity; the cast fails if any
        // other screen comes up.
        settings().setGuideShown(true);
        return (LoginActivity) StartApp.launch();
    }

    /** Types the account on the login screen, ticks the boxes asked for and taps Log in. */
    private static MainActivity logIn(LoginActivity login, String user, String password, int... boxes)
            throws Exception {
        type(login, R.id.et_username_login, user);
        type(login, R.id.et_password_login, password);
        // Each listed box id is tapped once, toggling it; with no boxes the login keeps the boxes
        // as the screen shows them.
        for (int box : boxes) {
            tap(login, box);
        }
        tap(login, R.id.bt_login_new);
        return next(login, MainActivity.class);
    }

    private static void assertStarted(Class<?> expected, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent compares as null against the expected name, so the failure names the
        // expected activity instead of throwing a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    /** The class of the service started last, forgetting those started so far. */
    private static String lastStartedService() {
        String last = null;
        Intent intent;
        // Drains the whole queue, so the next call sees only services started after this one;
        // calling it and ignoring the result clears the queue.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            last = intent.getComponent().getClassName();
        }
        return last;
    }

    /** Whether a text on screen under view reads text. */
    private static boolean shows(View view, String text) {
        // A text counts only while its view is shown, so a hidden label with the same text does
        // not pass.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test comes before the cast, so leaf views skip the loop; the search is
        // depth-first and stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the side menu from Settings and taps the row of that title. */
    private static void tapMenuRow(MainActivity main, String title) throws InterruptedException {
        tap(main, R.id.rl_config);
        // The menu button must be showing once the Settings tab is open, or the side menu cannot
        // be reached this way.
        assertTrue(main.findViewById(R.id.iv_menu).isShown());
        tap(main, R.id.iv_menu);
        // The wait lets the menu's slide finish and also clears the tap filter before the row is
        // clicked.
        waitTap();
        // XMenu sits at minus a quarter of the screen width while closed and slides to 0 when
        // open; a tolerance of one pixel allows for an animation ending a fraction off.
        assertEquals(0f, main.findViewById(R.id.side_menu).getTranslationX(), 1f);
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows are matched by the adapter item, which holds the row's title string.
            if (title.equals(menu.getAdapter().getItem(i))) {
                // performItemClick runs the list's item click listener as a real tap would;
                // getChildAt(i) relies on the short menu being unscrolled, so child i is row i.
                menu.performItemClick(menu.getChildAt(i), i, i);
                idle(1);
                return;
            }
        }
        // Fails with the missing title rather than letting the test go on from the wrong page.
        throw new AssertionError("no menu row " + title);
    }

    /** The title reads the page's name and its tab is highlighted. */
    private static void assertShowsTab(MainActivity main, int title, int icon) {
        assertEquals(string(title), text(main, R.id.tv_main_title));
        // The current tab's icon has a ColorDrawable background in the pressed colour; the cast
        // fails if that tab has another kind of background.
        assertEquals(main.getColor(R.color.app_left_bar_press), ((ColorDrawable) main.findViewById(icon).getBackground()).getColor());
    }

    private static <T extends View> T inContent(MainActivity main, int id) {
        // Searches only under content_frame, where the pages are swapped in, so an id also used in
        // the title bar or side menu is not found there; the result is null when the page has no
        // such view, which the tests use to prove a page is gone.
        return (T) main.findViewById(R.id.content_frame).findViewById(id);
    }

    @Test
    public void firstRunShowsGuideOnce() throws Exception {
        // With the guide flag unset, a fresh launch opens HelloActivity.
        Activity guide = StartApp.launch();
        assertTrue(guide instanceof HelloActivity);
        String[] captions = guide.getResources().getStringArray(R.array.guide_test);
        assertEquals(captions[0], text(guide, R.id.view_pager_text));
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The pager jumps straight to page 2, so the caption and indicator must follow the current
        // item without a swipe through page 1.
        idle(1);
        assertEquals(captions[2], text(guide, R.id.view_pager_text));
        // selectedIndex is a private field of the indicator view, so it is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(guide.findViewById(R.id.viewPagerIndicatorView1), "selectedIndex"));
        tap(guide, R.id.ButtonStart);
        assertTrue(guide.isFinishing());
        next(guide, LoginActivity.class);
        // A second launch skips the guide, which proves that tapping Start stored it as seen.
        assertTrue(StartApp.launch() instanceof LoginActivity);
    }

    @Test
    public void registerChecksItsFieldsThenFillsTheLoginScreen() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.et_username_register, "alice");
        type(register, R.id.et_password_register, "secret1");
        type(register, R.id.et_password_confirm_register, "secret2");
        type(register, R.id.et_email_register, "alice@example.com");
        tap(register, R.id.bt_register);
        // Mismatched passwords stop at a toast, and no screen is started.
        assertEquals(string(R.string.different_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());

        // The same button is tapped again, so the tap filter must be waited out first.
        waitTap();
        type(register, R.id.et_password_confirm_register, "secret1");
        tap(register, R.id.bt_register);
        assertTrue(register.isFinishing());
        // The register screen finishes and opens a new LoginActivity with both fields filled, so a
        // single tap on Log in reaches MainActivity.
        LoginActivity back = next(register, LoginActivity.class);
        assertEquals("alice", text(back, R.id.et_username_login));
        assertEquals("secret1", text(back, R.id.et_password_login));
        tap(back, R.id.bt_login_new);
        assertStarted(MainActivity.class, back);
    }

    @Test
    public void loginNeedsTheRightPasswordAndLoadsTheDevices() throws Exception {
        register("bob", "secret1");
        Handler handler = new Handler(Looper.getMainLooper());
        ClientCore.getInstance().login("bob", "secret1", handler);
        ClientCore.getInstance().addDevice("Shop", "SN4CH0001", 0, 4, "admin", "1234", handler);
        // Lets the handler replies of the setup calls arrive before any screen opens.
        idle(1);
        LoginActivity login = loginScreen();
        type(login, R.id.et_username_login, "bob");
        tap(login, R.id.bt_login_new);
        // An empty password is caught on the screen with the input_pwd toast.
        assertEquals(string(R.string.input_pwd), ShadowToast.getTextOfLatestToast());

        waitTap();
        type(login, R.id.et_password_login, "wrong1");
        tap(login, R.id.bt_login_new);
        // Only the start of the toast is checked, because it holds the wrong-password text
        // followed by more.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // The server is lost as the login starts: the login says it failed and stops waiting.
        waitTap();
        File cloud = new File(login.getFilesDir(), "cloud.dat");
        // The store's bytes are kept so they can be written back once this step is done.
        byte[] store = Files.readAllBytes(cloud.toPath());
        // The click runs without idle, so the login is still pending when the store is overwritten
        // and ClientCore reconnects to it.
        login.findViewById(R.id.bt_login_new).performClick();
        Files.write(cloud.toPath(), "not a store".getBytes());
        ClientCore.getInstance().connect(login, handler);
        idle(1);
        assertEquals(string(R.string.loginfail), ShadowToast.getTextOfLatestToast());
        // The progress dialog the login showed must be closed, not left waiting.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Files.write(cloud.toPath(), store);

        waitTap();
        type(login, R.id.et_password_login, "secret1");
        tap(login, R.id.bt_login_new);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(main.findViewById(R.id.gv_windows).isShown());
        // The login starts LoadDeviceService, but Robolectric only records the start, so the test
        // builds and runs the service itself.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoadDeviceService.class.getName(), load.getComponent().getClassName());
        // The device name is nowhere on screen before the service runs, so its later appearance
        // comes from the service.
        assertFalse(shows(main.getWindow().getDecorView(), "Shop"));
        Robolectric.buildService(LoadDeviceService.class, load).create().startCommand(0, 1);
        idle(2);
        assertTrue(shows(main.getWindow().getDecorView(), "Shop"));
    }

    @Test
    public void rememberedPasswordAndAutoLoginSurviveARestart() throws Exception {
        register("carol", "secret1");
        // Ticking remember-password stores the account for the next launch.
        logIn(loginScreen(), "carol", "secret1", R.id.cb_remember_pass);
        LoginActivity login = (LoginActivity) StartApp.launch();
        assertEquals("carol", text(login, R.id.et_username_login));
        assertEquals("secret1", text(login, R.id.et_password_login));
        assertTrue(((CheckBox) login.findViewById(R.id.cb_remember_pass)).isChecked());
        // Auto-login is ticked before this login, so it is saved along with it.
        tap(login, R.id.cb_auto_login);
        tap(login, R.id.bt_login_new);
        assertStarted(MainActivity.class, login);

        // Clears the services queued so far, so the check below sees only what the next launch
        // starts.
        lastStartedService();
        // With auto-login saved, a launch goes straight to MainActivity, and the last service it
        // starts is GetPushAlarmService.
        assertTrue(StartApp.launch() instanceof MainActivity);
        assertEquals(GetPushAlarmService.class.getName(), lastStartedService());
    }

    @Test
    public void guestLoginNeedsNoServerAndHasNoAlarmTab() throws Exception {
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cloud.dat");
        try (FileOutputStream out = new FileOutputStream(store)) {
            out.write("not a store".getBytes());
        }
        // ClientCore reconnects to the overwritten store, so the guest login below runs without
        // the account data it held.
        ClientCore.getInstance().connect(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        idle(1);
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_free_log);
        assertEquals(string(R.string.login_succeed), ShadowToast.getTextOfLatestToast());
        MainActivity main = next(login, MainActivity.class);
        // A guest login hides the alarm tab and keeps the file tab.
        assertEquals(View.GONE, main.findViewById(R.id.rl_alarm).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_file).getVisibility());
        // The live view is the first page shown after login.
        assertShowsTab(main, R.string.real_preview_menu, R.id.iv_preview_main);

        // On mobile data the live view prompts; closed with back, it prompts again on the next change.
        for (int i = 0; i < 2; i++) {
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(1);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals(string(R.string.network_to_mobile_warning), ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
            // Back closes the prompt without an answer, and the second pass proves it was not
            // taken as accepting mobile data.
            prompt.onBackPressed();
            idle(1);
            assertFalse(prompt.isShowing());
        }

        // A side-menu row does what its tab does; the Settings tab works again after it.
        tapMenuRow(main, string(R.string.devmmanager_menu));
        assertShowsTab(main, R.string.devmmanager_menu, R.id.iv_device_main);
        // The password-protect box belongs to the Settings page, so it not being shown proves the
        // device page took its place.
        assertFalse(((View) inContent(main, R.id.cb_pass_protect)).isShown());
        // rl_config was tapped inside tapMenuRow less than a second ago.
        waitTap();
        tap(main, R.id.rl_config);
        assertShowsTab(main, R.string.localesetting_menu, R.id.iv_setting_main);
        // Back on a settings page returns to the one before.
        tap(main, R.id.linearLayout5);
        // onKeyDown is called directly, since the activity handles back there.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertNull(inContent(main, R.id.tv_version_about));
        assertTrue(((View) inContent(main, R.id.cb_pass_protect)).isShown());

        // An alarm notification has no page in a local login: the page shown stays.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, MainActivity.class));
        idle(1);
        assertShowsTab(main, R.string.localesetting_menu, R.id.iv_setting_main);

        login = (LoginActivity) StartApp.launch();
        // A guest login stores no user name, so the next launch shows an empty field.
        assertEquals("", text(login, R.id.et_username_login));
    }

    @Test
    public void forgottenPasswordShowsTheMaskedMailOrNotRegistered() throws Exception {
        register("dave", "secret1");
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_loss_password);
        ForgotPassActivity forgot = next(login, ForgotPassActivity.class);
        // Sending with an empty name stops at the input_username toast.
        tap(forgot, R.id.bt_send_pwd);
        assertEquals(string(R.string.input_username), ShadowToast.getTextOfLatestToast());

        waitTap();
        type(forgot, R.id.et_username_find_pass, "nobody");
        tap(forgot, R.id.bt_send_pwd);
        // The result is written onto the send button itself, not shown as a toast.
        assertEquals(string(R.string.login_username_not_registered), text(forgot, R.id.bt_send_pwd));

        idle(3);
        waitTap();
        type(forgot, R.id.et_username_find_pass, "dave");
        tap(forgot, R.id.bt_send_pwd);
        // The mail comes back masked: the part before the @ keeps its first three letters and a
        // star, so dave's becomes dav*.
        assertEquals(string(R.string.has_sent) + " : dav*@example.com", text(forgot, R.id.bt_send_pwd));
    }

    @Test
    public void logoutFromTheSideMenuOrSettingsEndsAutoLogin() throws Exception {
        register("erin", "secret1");
        MainActivity main = logIn(loginScreen(), "erin", "secret1", R.id.cb_auto_login);
        assertTrue(settings().isAutoLogin());
        // Logging out from the side menu finishes the screen and kills the process.
        tapMenuRow(main, string(R.string.userlogout_menu));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        final Object[] reply = new Object[1];
        ClientCore.getInstance().getDevList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.obj;
            }
        });
        idle(1);
        // After logout the server answers 401 to a device-list request, so the logout also ended
        // the server session.
        assertEquals(401, ((ResponseDevList) reply[0]).h.e);
        assertStarted(LoginActivity.class, main);
        // Logout clears both auto-login and the remembered password, so the next launch shows an
        // empty password field.
        assertFalse(settings().isAutoLogin());
        assertFalse(settings().isRememberPassword());

        LoginActivity login = (LoginActivity) StartApp.launch();
        assertEquals("", text(login, R.id.et_password_login));
        main = logIn(login, "erin", "secret1");
        // The last tap, logIn's, came less than a second ago.
        waitTap();
        tap(main, R.id.rl_config);
        // linearLayout6 on the Settings page logs out the same way the menu row does, ending on
        // the login screen.
        tap(main, R.id.linearLayout6);
        assertTrue(main.isFinishing());
        assertStarted(LoginActivity.class, main);
    }

    @Test
    public void exitAsksThenLeavesAndStopsTheAlarmService() throws Exception {
        register("fay", "secret1");
        MainActivity main = logIn(loginScreen(), "fay", "secret1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back on the main screen asks before exiting.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.isExit), shadowOf(ask).getTitle().toString());
        // The negative button keeps the app running.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertFalse(main.isFinishing());

        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // A notification with id 1 is posted so the exit can be seen to clear it.
        notifications.notify(1, new Notification());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(notifications).getNotification(1));
        Intent stopped = shadowOf(main).getNextStoppedService();
        // Exiting also stops the alarm push service.
        assertEquals(GetPushAlarmService.class.getName(), stopped.getComponent().getClassName());
    }
}
