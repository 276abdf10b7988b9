/*
 * Drives the app under Robolectric on a landscape tablet screen through its settings tab: it logs
 * in, taps views by id, types into fields, and checks toasts, dialogs, started intents and stored
 * settings. The app's static update flags and the file provider's cached roots are reset before
 * each test so one test's download or storage cannot leak into the next. Tests that need an update
 * server call serve before logging in. The handler holds back the second half of a package until
 * secondHalf is counted down, which lets a download be caught at exactly 50%. After each test the
 * latch is released and the server stopped.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.idle;
import static com.taltalia.eyehd.AppDriver.tap;
import static com.taltalia.eyehd.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.AppState;

import com.spcprocloudhd.eyehd.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltalia.eyehd.activity.HelloActivity;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.VersionUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: app lock password, about (version, privacy link, log export), help and the in-app update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * Set only by serve; it stays null in tests that never call it, so stopServer has nothing to
     * stop.
     */
    private HttpServer server;
    /**
     * A latch cannot be reset, so a test that needs a second held-back download assigns a fresh
     * one.
     */
    private CountDownLatch secondHalf = new CountDownLatch(1);

    /**
     * Runs before every test and clears static state that would otherwise carry over from an
     * earlier test run in the same process.
     */
    @Before
    public void tablet() throws Exception {
        // The file provider keeps the storage root of the first test that used it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and read with a null
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Mounted storage and the two storage permissions let the app write its log zip and its
        // update package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that a stopped download, a progress value or a found version left by an
        // earlier test does not change what the version page shows.
        AppState.updateStopped = false;
        VersionUpdate.progress = 0;
        VersionUpdate.latestVersionCode = 0;
        // False makes the version page ask before downloading over mobile data; one test relies on
        // that warning, and another sets this to true to skip it.
        AppState.mobileDownloadAllowed = false;
    }

    @After
    public void stopServer() {
        // Counted down first so that a handler thread still waiting up to 10 s can finish its
        // response; stop(0) then closes the server without a grace period.
        secondHalf.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Logs in and opens the settings tab. */
    private static MainActivity settings() throws Exception {
        // Logs in with the account password, which the lock test later checks is never overwritten
        // by the lock password.
        MainActivity main = AppDriver.login("setuser", "setpass1");
        tap(main, R.id.rl_config);
        return main;
    }

    /** The settings page shown beside the settings menu. */
    private static View page(Activity activity) {
        return activity.findViewById(R.id.config_content_fragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Resetting first means a null expectation proves that this tap raised no toast, not that none
     * was raised earlier.
     */
    private static void save(Activity activity, int button, String expectedToast) {
        ShadowToast.reset();
        tap(activity, button);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    private static void close(View page) {
        page.findViewById(R.id.iv_back).performClick();
        // Lets the fragment change run, so a later page() call sees the content it returns to.
        idle(1);
    }

    /** Closes the version page while a poll of its progress (one a second) is on its way to it. */
    private static void closeVersionPage(View page) throws Exception {
        page.findViewById(R.id.iv_back).performClick();
        // 1100 ms is longer than the one-second poll, so a poll is already due when the looper
        // runs it against the closed page.
        Thread.sleep(1100);
        idle(1);
    }

    /** Lets the app's main thread and its background threads run until done holds (at most 10 s). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each round runs main-thread work for 0.1 s of looper time and then sleeps 50 ms of real
        // time so background threads can progress; 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle(0.1);
            Thread.sleep(50);
        }
        // Checked once more after the loop, so an expired wait fails with "timed out" rather than
        // passing silently.
        assertTrue("timed out", done.call());
    }

    @Test
    public void appLockPasswordIsSetChangedAndTurnedOffApartFromTheAccountPassword() throws Exception {
        final MainActivity main = settings();
        AppSettings settings = AppSettings.getInstance(main);
        assertEquals("setpass1", settings.getPassword());

        // Ticking the box opens the form for a new lock password; each save below checks the toast
        // for one case.
        tap(main, R.id.cb_pass_protect);
        type(main, R.id.et_input_pass, "1234");
        // Empty confirmation gives input_pwd, a mismatched one gives different_password, and a
        // matching one gives no toast and turns the lock on.
        save(main, R.id.bt_save_setting_pwd, main.getString(R.string.input_pwd));
        type(main, R.id.et_confirm_pass, "4321");
        save(main, R.id.bt_save_setting_pwd, main.getString(R.string.different_password));
        type(main, R.id.et_confirm_pass, "1234");
        save(main, R.id.bt_save_setting_pwd, null);
        assertTrue(((CheckBox) main.findViewById(R.id.cb_pass_protect)).isChecked());
        assertTrue(settings.isPassProtectEnabled());

        // Changing asks for the lock password, not the account's.
        tap(main, R.id.linearlayout_modify_pass_protect);
        // Entering the account password as the old password is refused with the wrong-password
        // message; the lock password 1234 is accepted, and 5678 becomes the new lock password.
        type(main, R.id.et_input_old_pass, "setpass1");
        type(main, R.id.et_input_new_pass, "5678");
        type(main, R.id.et_confirm_new_pass_protect, "5678");
        String wrong = main.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
        save(main, R.id.bt_save_modify_pwd, wrong);
        type(main, R.id.et_input_old_pass, "1234");
        save(main, R.id.bt_save_modify_pwd, null);

        // The app asks for it when it starts: an empty or wrong one is refused, the right one goes on.
        Activity start = StartApp.launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(ask).getView();
        // Each pair holds the entered text and its expected toast: an empty entry asks for a
        // password, and the replaced lock password 1234 counts as wrong.
        for (String[] tried : new String[][]{{"", main.getString(R.string.input_pwd)}, {"1234", wrong}}) {
            input.setText(tried[0]);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(tried[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(start).getNextStartedActivity());
        input.setText("5678");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HelloActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Back closes the app.
        start = StartApp.launch();
        // Cancelling the dialog acts like back: the start activity finishes and nothing is
        // started.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(1);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());

        // Turning it off asks for the new one.
        tap(main, R.id.cb_pass_protect);
        type(main, R.id.et_input_pass_cancel, "1234");
        save(main, R.id.bt_save_cancel_pwd, wrong);
        type(main, R.id.et_input_pass_cancel, "5678");
        save(main, R.id.bt_save_cancel_pwd, null);
        assertFalse(((CheckBox) main.findViewById(R.id.cb_pass_protect)).isChecked());
        assertFalse(settings.isPassProtectEnabled());
        assertEquals("setpass1", settings.getPassword());
    }

    @Test
    public void aboutShowsTheVersionOpensThePrivacyLinkAndSharesTheZippedLog() throws Exception {
        final MainActivity main = settings();
        tap(main, R.id.linearLayout5);
        String version = text(page(main), R.id.tv_version_about);
        // Only the prefix of the version text is compared.
        assertTrue(version, version.startsWith("1.0 (2019-10-1"));

        tap(main, R.id.btnWeb);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(main.getString(R.string.prevacy_policy_url), web.getDataString());
        // The privacy link's host must resolve to a loopback address.
        assertTrue(InetAddress.getByName(web.getData().getHost()).isLoopbackAddress());
        // Cleared so the started-activity list is empty before the share step.
        shadowOf(main).clearNextStartedActivities();

        // The log is offered only on a second tap of the picture within 1.5 s.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(main, R.id.iv_picture);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        tap(main, R.id.iv_picture);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to send log to mailbox?", shadowOf(ask).getMessage().toString());
        // The app runs logcat: on this host, stubs/bin/logcat, which the pom puts on the PATH.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log is collected and zipped off the main thread, so the share intent arrives later.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI path starts with the provider's "/external" root; stripping it leaves a path
        // relative to external storage, for example "/external/a/b.zip" becomes storage/a/b.zip.
        File zip = new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/external", ""));
        ZipFile archive = new ZipFile(zip);
        // Reads only the first entry; the "\\A" delimiter makes the scanner return the whole
        // stream as one token.
        InputStream log = archive.getInputStream(archive.entries().nextElement());
        assertTrue(new Scanner(log).useDelimiter("\\A").next().contains("mainresume"));
        archive.close();

        // Once shared, the log folder is emptied.
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
        assertFalse(zip.exists());

        // A log that cannot be written (its folder is a file) ends the wait and says so; asked for
        // again after a pause.
        zip.getParentFile().delete();
        zip.getParentFile().createNewFile();
        // 1.6 s is more than the 1.5 s window, so the next two taps count as a fresh pair rather
        // than continuing the earlier ones.
        Thread.sleep(1600);
        tap(main, R.id.iv_picture);
        tap(main, R.id.iv_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main thread time to show the "please wait" dialog before it is looked up.
        idle(0.1);
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Is running,please wait...", shadowOf(wait).getMessage().toString());
        await(() -> !wait.isShowing());
        assertEquals(main.getString(R.string.operation_fail), ShadowToast.getTextOfLatestToast());
        // A failed log write ends with the operation_fail toast and shares nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void helpShowsTheGuideAndClosesBackToSettings() throws Exception {
        MainActivity main = settings();
        // Opens help from settings; closing it must bring back the settings page, with its
        // password checkbox shown and the guide pager gone.
        tap(main, R.id.linearLayout4);
        String[] captions = main.getResources().getStringArray(R.array.guide_test);
        assertEquals(captions[0], text(page(main), R.id.view_pager_text));
        close(page(main));
        assertNull(page(main).findViewById(R.id.view_pager));
        assertNotNull(page(main).findViewById(R.id.cb_pass_protect));

        // From About's guide button, closing returns to About.
        tap(main, R.id.linearLayout5);
        // The same guide opened from About returns to About when closed.
        tap(main, R.id.lv_aboutGuide);
        close(page(main));
        assertNotNull(page(main).findViewById(R.id.tv_version_about));
    }

    @Test
    public void theMenuFindsTheNewerVersionAndTheVersionPageDownloadsAndOffersToInstallIt() throws Exception {
        final MainActivity main = settings();
        // The version check runs in the background after login, so the test waits for its result
        // before checking the menu.
        await(() -> AppSettings.getInstance(main).hasNewVersion());
        assertEquals("1.1", AppSettings.getInstance(main).getLatestVersion());
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // The seventh menu row carries the new-version badge, checked by the drawable resource it
        // was created from.
        ImageView badge = (ImageView) menu.getChildAt(6).findViewById(R.id.iv_menu_version_new);
        assertEquals(R.drawable.icon_arrowlistright_new, shadowOf(badge.getDrawable()).getCreatedFromResId());
        tap(main, R.id.rl_config);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_about_new).getVisibility());

        tap(main, R.id.linearLayout5);
        tap(main, R.id.lv_aboutFeature);
        final View page = page(main);
        // The release notes load asynchronously, so the test waits until the text is non-empty.
        await(() -> text(page, R.id.version_message_feature).length() > 0);
        assertEquals("Faster device list loading.\nAlarm messages can be searched by type.",
                text(page, R.id.version_message_feature));
        assertTrue(text(page, R.id.tv_apk_name).endsWith(" V1.1"));
        assertTrue(text(page, R.id.version_time).endsWith("2019-12-02"));
        // The stated size of 108 bytes matches the length of update.apk checked after the
        // download.
        assertTrue(text(page, R.id.tv_version_message).endsWith(":108.00B"));

        // On mobile data the download waits for the user's OK; back leaves it not begun.
        tap(main, R.id.iv_begin_update);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.network_to_mobile_warning), shadowOf(warning).getMessage().toString());
        warning.onBackPressed();
        idle(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_begin_update).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_stop_update).getVisibility());
        tap(main, R.id.iv_begin_update);
        warning = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that goes on with the download here.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is stored as EyeHD/update.apk in shared storage, and an install intent for
        // it is started.
        assertEquals(108, new File(Environment.getExternalStorageDirectory(), "EyeHD/update.apk").length());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_begin_update).getVisibility());
        // Closes the page while a progress poll is still pending, so that poll reaches a closed
        // page before the test ends.
        closeVersionPage(page);
    }

    /**
     * Points the app at an update server on this machine that offers versionCode; it sends its
     * package in two halves, the second once secondHalf is counted down.
     */
    private void serve(final int versionCode, Context context) throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps one response that is blocked on the latch from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A path ending in .apk gets 20480 zero bytes; any other path gets a properties
                // text with the offered versionCode, versionName 1.2 and apk=big.apk.
                boolean apk = exchange.getRequestURI().getPath().endsWith(".apk");
                byte[] body = apk ? new byte[20480]
                        : ("versionCode=" + versionCode + "\nversionName=1.2\napk=big.apk\n").getBytes("UTF-8");
                // The full length is announced up front, so after the first half the client sees
                // 10240 of 20480 bytes, shown as "10.00K/20.00K", or 50%.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    // Package responses wait up to 10 s for the latch and then send the rest
                    // anyway; other responses wait 0 s and finish at once. An interrupt drops the
                    // rest of the response.
                    secondHalf.await(apk ? 10 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
                out.close();
            }
        });
        server.start();
        // commit writes synchronously, so the server's base URL is stored under "server" before
        // the app reads it.
        context.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @Test
    public void aStoppedDownloadShowsItsProgressCanBeBegunAgainAndOutlivesItsPage() throws Exception {
        // Offers versionCode 3; with versionCode 1 the last test shows no update, so 3 is taken as
        // newer here.
        serve(3, RuntimeEnvironment.getApplication());
        final MainActivity main = settings();
        tap(main, R.id.linearLayout5);
        tap(main, R.id.lv_aboutFeature);
        final View page = page(main);
        AppState.mobileDownloadAllowed = true;
        tap(main, R.id.iv_begin_update);
        final ProgressBar bar = (ProgressBar) page.findViewById(R.id.pb_version_update);
        // Progress reaches 50 once the first half has arrived and the handler is waiting on the
        // latch.
        await(() -> bar.getProgress() == 50);
        assertEquals("10.00K/20.00K", text(page, R.id.tv_file_progress));

        tap(main, R.id.iv_stop_update);
        // Begin waits until the stopped download has ended.
        tap(main, R.id.iv_begin_update);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_begin_update).getVisibility());
        // Releasing the second half lets the stopped download end; updateStopped then clears, and
        // no install is offered.
        secondHalf.countDown();
        await(() -> !AppState.updateStopped);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A download outlives its page: closed while it runs, it still offers to install, and the
        // page opened again shows it running, then ended.
        secondHalf = new CountDownLatch(1);
        tap(main, R.id.iv_begin_update);
        await(() -> bar.getProgress() == 50);
        closeVersionPage(page);
        tap(main, R.id.lv_aboutFeature);
        // Reopened while the download is still running, the page shows the stop button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_stop_update).getVisibility());
        secondHalf.countDown();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_begin_update).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_stop_update).getVisibility());
    }

    @Test
    public void withTheLatestVersionAboutSaysSo() throws Exception {
        // Offers versionCode 1, which the app treats as no newer version, so opening the version
        // page only shows the latest-version toast and stays on About.
        serve(1, RuntimeEnvironment.getApplication());
        final MainActivity main = settings();
        await(() -> VersionUpdate.latestVersionCode == 1);
        assertFalse(AppSettings.getInstance(main).hasNewVersion());
        tap(main, R.id.linearLayout5);
        tap(main, R.id.lv_aboutFeature);
        assertEquals(main.getString(R.string.latest_version_now), ShadowToast.getTextOfLatestToast());
        assertNotNull(page(main).findViewById(R.id.tv_version_about));
    }
}
