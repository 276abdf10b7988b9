/*
 * Drives the playback tab end to end under Robolectric. Each test registers an account and its
 * devices with the cloud client, logs in through the UI, runs the device-loading service by hand
 * and opens the tab. It then ticks channels in the device tree, presses Play and checks window
 * labels, toasts, button icons, saved files and the time ruler drawn into a bitmap. The helpers
 * share the activity in main and the last ruler bitmap in ruler, so rulerTime must run before
 * recorded reads pixels. freshState resets the app's static state before each test.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.common.AppState;
import app.db.ActivityCleanup;

import com.Player.web.response.ResponseAlarmList;
import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.fragment.DeviceListFragment;
import com.taltalia.eyehd.fragment.PlayBackBottomMenuPanel;
import com.taltalia.eyehd.fragment.PlaybackFragment;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The playback tab's jobs (issue 14) from the login screen on, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
    /**
     * Device strings in the account format: Porch has four channels and port 0 and is named by an
     * id, not an address; Yard has eight channels at the loopback address on port 5800.
     */
    private static final String PORCH = "Porch:SN4CH0001:0:4:admin:1234";
    private static final String YARD = "Yard:127.0.0.1:5800:8:admin:admin";
    /**
     * Set by login and used later for the tab-bar taps, the title-bar checks and the colour lookup
     * in recorded.
     */
    private MainActivity main;

    @Before
    public void freshState() {
        // Static state of the app that outlives Robolectric's reset between tests.
        ReflectionHelpers.setStaticField(ActivityCleanup.class, "instance", null);
        // Without these resets, one test's open or paused windows, picture mode, ticked devices,
        // time range or pending alarm would carry into the next test.
        PlaybackFragment.deviceMap.clear();
        PlaybackFragment.isPictureMode = false;
        PlaybackFragment.hasFilesMap.clear();
        PlaybackFragment.windowOpened.clear();
        PlaybackFragment.windowPaused.clear();
        PlayBackBottomMenuPanel.devListHidden = false;
        AppState.isFullScreen = false;
        AppState.startTime = null;
        AppState.endTime = null;
        AppState.playbackAlarm = null;
        DeviceListFragment.checkedDevices.clear();
        // The snapshot, recording and picture tests write to external storage, so both storage
        // permissions are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the app's worker threads (search, stop) finish and the main thread run what they posted. */
    private static void settle(double seconds) {
        // Each of the five rounds gives worker threads 40 ms of real time, then idles 0.2 s so the
        // main looper runs what they posted; the rounds cover chains where posted work starts more
        // thread work. Five rounds come to 1 s of idle before the final idle(seconds).
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it go on while threads are
                // unfinished.
                throw new AssertionError(e);
            }
            idle(0.2);
        }
        idle(seconds);
    }

    /** An account with these devices (name:id:port:channels:user:password) on the cloud stand-in. */
    private static void account(String user, String... devices) {
        register(user, "pw");
        // Replies from login and addDevice come back through this main-looper handler, which the
        // idle at the end drains.
        Handler handler = new Handler(Looper.getMainLooper());
        ClientCore.getInstance().login(user, "pw", handler);
        for (String device : devices) {
            // Six fields: name, id, port, channels, user, password; YARD gives port 5800 and 8
            // channels. A colon inside any field would shift every later field.
            String[] p = device.split(":");
            ClientCore.getInstance().addDevice(p[0], p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4], p[5], handler);
        }
        idle(1);
    }

    /** The account's user logs in; the host runs the device list loading that the login started. */
    private void login(String user) throws Exception {
        // The login starts services of its own; Robolectric only records started services and does
        // not run them.
        main = AppDriver.login(user, "pw");
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(LoadDeviceService.class.getName()));
        // Creates the service and calls onStartCommand with flags 0 and start id 1, so the device
        // list is loaded before the tab opens.
        Robolectric.buildService(LoadDeviceService.class, intent).create().startCommand(0, 1);
        settle(1);
    }

    /** The same account opens the playback tab. */
    private void openPlayback(String user, String... devices) throws Exception {
        // The account must exist before login, and login must set main before the tap uses it.
        account(user, devices);
        login(user);
        noFastTap();
        tap(main, R.id.rl_playback);
        settle(1);
    }

    /**
     * Valid only once the playback tab has been opened and PlaybackFragment.instance holds a
     * fragment with a view.
     */
    private static View view(int id) {
        return PlaybackFragment.instance.getView().findViewById(id);
    }

    private static void press(int id) {
        noFastTap();
        // settle(1) afterwards lets the work started by the click finish before the caller
        // asserts.
        view(id).performClick();
        settle(1);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String toast() {
        // Robolectric returns null here when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Ticks (or tries to tick) channels of a device in the device tree beside the windows. */
    private static void check(int group, int... channels) {
        ExpandableListView tree = (ExpandableListView) view(R.id.device_list);
        // Expanding first gives the children flat positions; flat positions count group rows too.
        // With group 0 holding Porch's four channels expanded, group 1's channel 0 sits at flat 6
        // (group 0, four children, group 1).
        tree.expandGroup(group);
        idle(1);
        for (int channel : channels) {
            int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, channel));
            // The row view is found by subtracting the first visible position, since getChildAt
            // indexes only rows on screen.
            tree.performItemClick(tree.getChildAt(flat - tree.getFirstVisiblePosition()), flat, tree.getItemIdAtPosition(flat));
            idle(0.5);
        }
    }

    private static PagedDragDropGrid grid() {
        return (PagedDragDropGrid) view(R.id.gv_windows);
    }

    /** The label above each window. */
    private static List<String> labels() {
        List<String> texts = new ArrayList<>();
        // One label per cell of dragGrid; an empty window gives an empty string after trim.
        for (int i = 0; i < grid().dragGrid.getChildCount(); i++) {
            texts.add(((TextView) grid().getPageView(i).findViewById(R.id.device_name)).getText().toString().trim());
        }
        return texts;
    }

    /**
     * Written by rulerTime and read by recorded, which always sees the most recently drawn ruler.
     */
    private static Bitmap ruler;

    /** Draws the ruler as the screen does; returns its date and time at the centre line. */
    private static String rulerTime() {
        View panel = view(R.id.scalePanel);
        ruler = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing runs the panel's own drawing code, which fills the private dateText and timeText
        // fields read by reflection below; the tests parse the result as yyyy-MM-dd HH:mm:ss.
        panel.draw(new Canvas(ruler));
        return ReflectionHelpers.getField(panel, "dateText") + " " + ReflectionHelpers.getField(panel, "timeText");
    }

    /** Pixels of the ruler's bottom row in the recordings' colour, left or right of the centre line. */
    private int recorded(boolean right) {
        int colour = main.getResources().getColor(R.color.window_selected);
        int count = 0;
        // Scans the second-to-last row and skips two pixels on each side of the centre; for an 800
        // px ruler the right side is x 402 to 799 and the left side x 0 to 397.
        int half = ruler.getWidth() / 2;
        for (int x = right ? half + 2 : 0; x < (right ? ruler.getWidth() : half - 2); x++) {
            // Only exact matches with the window_selected colour count, so anti-aliased edges are
            // left out.
            count += ruler.getPixel(x, ruler.getHeight() - 2) == colour ? 1 : 0;
        }
        return count;
    }

    /** A finger drags the ruler by dx pixels (left: later) slowly, and lets go; the screen draws as it moves. */
    private static void drag(int dx) {
        View panel = view(R.id.scalePanel);
        Canvas frame = new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        float x = panel.getWidth() / 2f;
        float y = panel.getHeight() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move per 30 px, 200 ms apart; for dx of -180 there are 6 steps and 9 moves.
        int steps = Math.abs(dx) / 30;
        for (int i = 1; i <= steps + 3; i++) {
            // Since i is capped at steps, the last three moves repeat the end point, so the finger
            // rests before it lifts.
            float at = x + dx * Math.min(i, steps) / (float) steps;
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, at, y, 0));
            // Each move is drawn into a scratch frame, as the screen would draw while the finger
            // moves.
            panel.draw(frame);
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * (steps + 4), MotionEvent.ACTION_UP, x + dx, y, 0));
        settle(0.5);
    }

    /** A tap in the middle of window i. */
    private static void tapWindow(int i) {
        View cell = grid().getPageView(i);
        // The centre comes from the cell's left, top, width and height; the down and up events 50
        // ms apart at the same point make a tap.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(0.5);
    }

    /** Types a value into a wheel (0 year, 1 month, 2 day; 0 hour, 1 minute) of the open picker and leaves it. */
    private static void wheel(int picker, int index, int value) {
        // The latest popup is the date and time picker opened by the preceding press.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup wheel = (ViewGroup) ((ViewGroup) popup.getContentView().findViewById(picker)).getChildAt(index);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (wheel.getChildAt(i) instanceof EditText) {
                EditText input = (EditText) wheel.getChildAt(i);
                // Focusing, typing and then clearing focus leaves the field as a user moving on
                // would, which is when the wheel takes the typed value.
                input.requestFocus();
                input.setText(String.valueOf(value));
                input.clearFocus();
            }
        }
        idle(0.5);
    }

    private static String range() {
        // Gives "yyyy-MM-dd HH:mm - yyyy-MM-dd HH:mm", the form the first test compares.
        return text(R.id.tv_playback_start_time_date) + " - " + text(R.id.tv_playback_end_time_date);
    }

    private static String format(String pattern, Calendar time) {
        // Uses the default locale and time zone, as the app's labels do.
        return new SimpleDateFormat(pattern).format(time.getTime());
    }

    @Test
    public void pickerKeepsTheRangeInOrderAndWithinThreeDaysTypeAndFourChannelsPlay() throws Exception {
        openPlayback("pia", PORCH, YARD);
        Calendar now = Calendar.getInstance();
        Calendar before = (Calendar) now.clone();
        before.add(Calendar.DAY_OF_MONTH, -3);
        // Until changed, the range runs from three days ago to now, to the minute.
        assertEquals(format("yyyy-MM-dd HH:mm", before) + " - " + format("yyyy-MM-dd HH:mm", now), range());
        // January of last year lies wholly in the past.
        int year = now.get(Calendar.YEAR) - 1;

        // A start more than three days before the end takes the end along, three days after it.
        // (The time first and the first of the month, so that neither the hour nor the day of the
        // run decides where the end is left.)
        press(R.id.ll_start_time);
        wheel(R.id.timePicker, 0, 10);
        wheel(R.id.timePicker, 1, 0);
        wheel(R.id.datePicker, 0, year);
        wheel(R.id.datePicker, 1, 1);
        wheel(R.id.datePicker, 2, 1);
        assertEquals(year + "-01-01 10:00 - " + year + "-01-04 10:00", range());
        // A start after the end moves the end a minute past it.
        wheel(R.id.datePicker, 2, 5);
        assertEquals(year + "-01-05 10:00 - " + year + "-01-05 10:01", range());
        // The same from the end's side: three days at most, and the start a minute before it.
        press(R.id.ll_end_time);
        // The end becomes 01-20 10:01; the start, 01-05 10:00, is over three days earlier, so it
        // moves to 01-17 10:01.
        wheel(R.id.datePicker, 2, 20);
        assertEquals(year + "-01-17 10:01 - " + year + "-01-20 10:01", range());
        // The end, 01-16 10:01, now falls before the start, 01-17 10:01, so the start moves to
        // 01-16 10:00.
        wheel(R.id.datePicker, 2, 16);
        assertEquals(year + "-01-16 10:00 - " + year + "-01-16 10:01", range());
        // The end becomes 12:01; the start, two hours before, is already in order and within three
        // days, so it stays.
        wheel(R.id.timePicker, 0, 12);
        assertEquals(year + "-01-16 10:00 - " + year + "-01-16 12:01", range());
        // A touch beside the picker closes it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        long t = SystemClock.uptimeMillis();
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -5, -5, 0));
        assertFalse(popup.isShowing());

        // Two channels of each device fill the four windows, one each.
        check(0, 0, 1);
        check(1, 0, 1);

        // The devices record on schedule only, so manual recordings are none.
        press(R.id.cb_type2);
        assertEquals("Manual", text(R.id.tv_type_name));
        press(R.id.to_preview_list_devlist);
        settle(1);
        assertEquals("No data", toast());
        assertEquals(Arrays.asList("", "", "", ""), labels());
        press(R.id.cb_type1);
        assertEquals("Scheduled", text(R.id.tv_type_name));
        press(R.id.to_preview_list_devlist);
        settle(1);
        assertEquals(Arrays.asList("Porch CH1  Playing", "Porch CH2  Playing", "Yard CH1  Playing", "Yard CH2  Playing"), labels());
        // Play starts at the range's start; the trailing "0" allows up to nine seconds of play.
        assertTrue(rulerTime(), rulerTime().startsWith(year + "-01-16 10:00:0"));
    }

    @Test
    public void playSearchesEachChannelDrawsItsRecordingsAndTheRulerFollowsThePlayTime() throws Exception {
        openPlayback("pat", PORCH, YARD);
        // Nothing checked: nothing to play.
        press(R.id.to_preview_list_devlist);
        assertEquals("Select a channel", toast());

        check(0, 0);
        check(1, 0);
        press(R.id.to_preview_list_devlist);
        settle(1);
        assertEquals(Arrays.asList("Porch CH1  Playing", "Yard CH1  Playing", "", ""), labels());
        // The four windows fill the grid's visible part.
        int[] g = new int[2];
        grid().getLocationOnScreen(g);
        for (int i = 0; i < 4; i++) {
            View cell = grid().getPageView(i);
            int[] c = new int[2];
            cell.getLocationOnScreen(c);
            assertEquals(g[0] + i % 2 * grid().getWidth() / 2, c[0]);
            assertEquals(g[1] + i / 2 * grid().getHeight() / 2, c[1]);
            assertEquals(grid().getHeight() / 2, cell.getHeight());
        }
        // The first window (records all day) plays from the range's start; the ruler shows it and
        // the recordings from there on.
        String start = text(R.id.tv_playback_start_time_date);
        String playing = rulerTime();
        // The start text has minute precision, so a ruler time within its first ten seconds begins
        // with it plus ":0".
        assertTrue(playing + " from " + start, playing.startsWith(start + ":0"));
        // Play sits at the start of what is shown, so recordings appear only to the right of the
        // centre line.
        assertTrue(recorded(true) > 100);
        assertEquals(0, recorded(false));
        idle(5);
        String later = rulerTime();
        long played = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(later).getTime()
                - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(playing).getTime();
        // About five seconds of idle time should move the play time by about five seconds; the
        // bounds leave room for timing.
        assertTrue(played + " ms", played >= 4000 && played <= 7000);

        // The second window plays its own first recording in the range (08-12 and 14-18 each day).
        tapWindow(1);
        settle(1);
        Date yard = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rulerTime());
        Calendar at = Calendar.getInstance();
        at.setTime(yard);
        int hour = at.get(Calendar.HOUR_OF_DAY);
        assertTrue(rulerTime(), !yard.before(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start))
                && (hour >= 8 && hour < 12 || hour >= 14 && hour < 18));
    }

    @Test
    public void draggingTheRulerPlaysFromThereAndSaysWhenNothingWasRecorded() throws Exception {
        openPlayback("pad", YARD);
        check(0, 0);
        press(R.id.to_preview_list_devlist);
        settle(1);
        Calendar shown = Calendar.getInstance();
        shown.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rulerTime()));
        // An hour is 60 px: drag on to 10 o'clock of the next day, when the device recorded.
        int hours = (10 - shown.get(Calendar.HOUR_OF_DAY) + 24) % 24 + 24;
        drag(-60 * hours);
        // Moves the expected time forward by the same hours, keeping the minute, so the checks
        // below compare against the dragged-to date.
        shown.add(Calendar.HOUR_OF_DAY, hours);
        settle(2);
        assertTrue(rulerTime(), rulerTime().startsWith(format("yyyy-MM-dd 10:mm:", shown)));
        assertEquals(Arrays.asList("Yard CH1  Playing", "", "", ""), labels());

        // 13 o'clock has no recording: the app says so and plays the next one, from 14:00.
        drag(-60 * 3);
        assertEquals("No data", toast());
        settle(2);
        assertTrue(rulerTime(), rulerTime().startsWith(format("yyyy-MM-dd 14:00:0", shown)));
        assertEquals(Arrays.asList("Yard CH1  Playing", "", "", ""), labels());
    }

    private static int icon(int id) {
        // The resource id the shown drawable was created from, as Robolectric's shadow records it.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBottomBarWorksTheSelectedWindowAndTheScreen() throws Exception {
        openPlayback("pco", PORCH);
        // All four Porch channels, so every window holds a channel.
        check(0, 0, 1, 2, 3);
        press(R.id.to_preview_list_devlist);
        settle(1);
        // Selects window 1; the bar's buttons below act on it.
        tapWindow(1);
        press(R.id.menu_pause_playback);
        assertEquals(Arrays.asList("Porch CH1  Playing", "Porch CH2  Paused", "Porch CH3  Playing", "Porch CH4  Playing"), labels());
        assertEquals(R.drawable.selector_btn_play, icon(R.id.menu_pause_playback));
        press(R.id.menu_pause_playback);
        assertEquals("Porch CH2  Playing", labels().get(1));

        press(R.id.menu_capture_playback);
        // files comes from AppDriver; one snapshot of the selected window.
        assertEquals(1, files("image").length);
        assertTrue(toast().startsWith("Picture saved to "));
        press(R.id.menu_record_playback);
        // While recording, the button shows this icon; the second press stops and saves.
        assertEquals(R.drawable.btn_live_view_record_pre, icon(R.id.menu_record_playback));
        idle(2);
        press(R.id.menu_record_playback);
        assertTrue(toast().startsWith("Recording saved to "));
        assertEquals(1, files("video").length);
        press(R.id.menu_sound_playback);
        assertEquals(R.drawable.selector_btn_open_sound, icon(R.id.menu_sound_playback));
        press(R.id.menu_sound_playback);
        assertEquals(R.drawable.selector_btn_close_sound, icon(R.id.menu_sound_playback));

        // Digital zoom shows the selected window alone, then four again.
        int width = grid().getWidth();
        press(R.id.menu_digital_playback);
        assertEquals(width, grid().getPageView(1).getWidth());
        // The grid is scrolled by one width, to the page holding window 1.
        assertEquals(width, grid().getScrollX());
        press(R.id.menu_digital_playback);
        assertEquals(width / 2, grid().getPageView(1).getWidth());

        press(R.id.menu_full_screen_playback);
        // Full screen hides both the activity's title bar and the fragment's device panel; the
        // show-device button toggles the panel only.
        assertEquals(View.GONE, main.findViewById(R.id.rl_title_main).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_playback_dev).getVisibility());
        press(R.id.menu_full_screen_playback);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_title_main).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_playback_dev).getVisibility());
        press(R.id.menu_show_dev_playback);
        assertEquals(View.GONE, view(R.id.rl_playback_dev).getVisibility());
        press(R.id.menu_show_dev_playback);
        assertEquals(View.VISIBLE, view(R.id.rl_playback_dev).getVisibility());

        press(R.id.menu_close_playback);
        // Close empties every window, not just the selected one.
        assertEquals(Arrays.asList("", "", "", ""), labels());
        // Nothing plays now: a snapshot takes nothing.
        press(R.id.menu_capture_playback);
        // Nothing plays, so the count stays at the one earlier picture.
        assertEquals(1, files("image").length);
    }

    @Test
    public void anAlarmsPlaybackPlaysItsChannelFromTheAlarmsTime() throws Exception {
        account("pal", PORCH);
        ClientCore cloud = ClientCore.getInstance();
        cloud.raiseAlarm("SN4CH0001", 1, 2);
        // The alarm came yesterday at 13:30.
        final List<ResponseAlarmList.Alarm> alarms = new ArrayList<>();
        // Time bounds from 0 to Long.MAX_VALUE collect every alarm; the reply arrives on the main
        // looper during idle(0).
        cloud.queryAlarms(null, 0, Long.MAX_VALUE, 0, 0, 100, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                alarms.addAll(((ResponseAlarmList) msg.obj).alarms);
            }
        });
        idle(0);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -1);
        at.set(Calendar.HOUR_OF_DAY, 13);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        // The alarm's time is changed on the returned object itself.
        alarms.get(0).time = at.getTimeInMillis();
        cloud.deleteAlarms(new String[0], new Handler(Looper.getMainLooper())); // stores the time
        idle(1);
        login("pal");
        // Another window was selected before.
        noFastTap();
        tap(main, R.id.rl_playback);
        // Window 2 is selected before the alarm is opened, so the checks below show the alarm's
        // play goes into window 0 and selects it.
        tapWindow(2);

        noFastTap();
        tap(main, R.id.rl_alarm);
        settle(1);
        ((ListView) main.findViewById(R.id.lv_alarm)).getChildAt(0).findViewById(R.id.iv_alarm_open).performClick();
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_alarm_playBackFrg).performClick();
        settle(2);
        assertTrue(PlaybackFragment.instance.isVisible());
        // The pending alarm in AppState is consumed once the playback tab takes it.
        assertNull(AppState.playbackAlarm);
        assertEquals(Arrays.asList("Porch CH2  Playing", "", "", ""), labels());
        assertTrue(rulerTime(), rulerTime().startsWith(format("yyyy-MM-dd 13:30:0", at)));
        // Recordings show on both sides of the centre line, unlike a play that starts at the
        // range's start.
        assertTrue(recorded(true) > 0 && recorded(false) > 0);
        // The alarm's window is selected: the ruler follows its play and the bar's Pause pauses it.
        settle(5);
        // After five seconds the time has moved from 13:30:00 but is still inside the same
        // ten-second span.
        assertTrue(rulerTime(), rulerTime().startsWith(format("yyyy-MM-dd 13:30:0", at)) && !rulerTime().endsWith(":00"));
        press(R.id.menu_pause_playback);
        assertEquals("Porch CH2  Paused", labels().get(0));
    }

    private static String picture(int window) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) grid().getPageView(window).findViewById(R.id.preview_image_id)).getDrawable();
        // The class is run in LEGACY graphics mode, where the bitmap shadow records the file a
        // bitmap was decoded from.
        return new File(shadowOf(shown.getBitmap()).getCreatedFromPath()).getName();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void pictureModeShowsEachChannelsSavedPictures() throws Exception {
        openPlayback("ppi", PORCH);
        // The pictures the preview saved of two channels.
        String dir = StorageUtil.getInstance().getExternalDir() + "/EyeHD/.channels/";
        for (String channel : new String[]{"Porch CH1", "Porch CH2"}) {
            for (String name : new String[]{"20240101120000000.jpeg", "20240102120000000.jpeg"}) {
                File file = new File(dir + channel, name);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
        // Three channels are ticked, but only two have pictures.
        check(0, 0, 1, 2);
        press(R.id.to_preview_list_devlist);
        settle(1);

        press(R.id.tv_playback_picture);
        // Picture mode fills only the windows whose channels have saved pictures, and swaps the
        // record button for picture stepping.
        assertEquals(Arrays.asList("Porch CH1  Playing", "Porch CH2  Playing", "", ""), labels());
        assertEquals(View.GONE, view(R.id.menu_record_playback).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_forward_playback).getVisibility());
        // The selected window holds still while paused; the buttons step through its pictures.
        press(R.id.menu_pause_playback);
        assertEquals("Porch CH1  Paused", labels().get(0));
        String first = picture(0);
        idle(6);
        // While paused, six seconds pass without the shown picture changing.
        assertEquals(first, picture(0));
        press(R.id.menu_forward_playback);
        String second = picture(0);
        assertFalse(first.equals(second));
        press(R.id.menu_backward_playback);
        assertEquals(first, picture(0));
        // A window without pictures cannot be paused.
        tapWindow(2);
        press(R.id.menu_pause_playback);
        // The icon stays on Pause, showing that window 2 (channel 3, no pictures) was not paused.
        assertEquals(R.drawable.selector_btn_pause, icon(R.id.menu_pause_playback));

        press(R.id.tv_playback_video);
        settle(1);
        assertEquals(View.VISIBLE, view(R.id.menu_record_playback).getVisibility());
        assertEquals(View.GONE, view(R.id.menu_forward_playback).getVisibility());
        // Back in video mode, all three ticked channels play again.
        assertEquals(Arrays.asList("Porch CH1  Playing", "Porch CH2  Playing", "Porch CH3  Playing", ""), labels());
    }
}
