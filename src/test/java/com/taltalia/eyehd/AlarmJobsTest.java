/*
 * Robolectric tests of the alarm tab and alarm settings: listing and reading alarms, deleting,
 * searching, opening an alarm's live view or playback, push settings kept on the server, the app's
 * own alarm settings and notifications from the push service. Each test calls start to register a
 * new account, add two devices, raise alarms at chosen times, log in and run the device service by
 * hand, because Robolectric records service starts without running them; startService does the
 * same for later services. freshState clears app statics that would carry devices and fragment
 * state from one test to the next. Views are looked up with shown, which returns only a view on
 * screen, because the pages reuse ids.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.idle;
import static com.taltalia.eyehd.AppDriver.noFastTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.db.ActivityCleanup;
import app.model.Device;

import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.ResponseAlarmList;
import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.fragment.PlaybackFragment;
import com.taltalia.eyehd.fragment.PreviewFragment;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DeviceCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The alarm tab's jobs (issue 15) from the login screen on, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmJobsTest {
    /**
     * One minute in milliseconds, for alarm offsets given in minutes.
     */
    private static final long MINUTE = 60000;
    /**
     * Replies from ClientCore arrive on the main looper, which idle runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MainActivity main;
    /**
     * A new name on every start, so each test's server data belongs to its own account.
     */
    private String user;

    @Before
    public void freshState() {
        // Static state of the app that outlives Robolectric's reset between tests.
        ReflectionHelpers.setStaticField(ActivityCleanup.class, "instance", null);
        PreviewFragment.devices.clear();
        PlaybackFragment.deviceMap.clear();
        // Storage permissions are granted up front, so the app's storage checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Logs in an account that holds the 4-channel serial device "Front" and the address-connected
     * "Lan", whose server has the alarms {channel, code, minutes before yesterday noon} of Front; the
     * device list is loaded as after any login.
     */
    private void start(int[]... alarms) throws Exception {
        user = "u" + System.nanoTime();
        AppDriver.register(user, "pw");
        ClientCore.getInstance().login(user, "pw", handler);
        ClientCore.getInstance().addDevice("Front", "SN4CH0001", 0, 4, "admin", "1234", handler);
        ClientCore.getInstance().addDevice("Lan", "127.0.0.1", 5800, 8, "admin", "admin", handler);
        // The alarms are raised with the server's times; their times are rewritten below once
        // their ids are known.
        for (int[] alarm : alarms) {
            ClientCore.getInstance().raiseAlarm("SN4CH0001", alarm[0], alarm[1]);
        }
        List<ResponseAlarmList.Alarm> raised = serverAlarms();
        // Compared as numbers, so id 10 comes after 9 instead of before 2; numeric id order is
        // taken as raise order, which pairs raised.get(i) with alarms[i].
        Collections.sort(raised, new Comparator<ResponseAlarmList.Alarm>() {
            @Override
            public int compare(ResponseAlarmList.Alarm a, ResponseAlarmList.Alarm b) {
                return Integer.parseInt(a.id) - Integer.parseInt(b.id);
            }
        });
        for (int i = 0; i < alarms.length; i++) {
            // For example {0, 2, 30} is set to 30 minutes before yesterday noon and {1, 3, 1440}
            // to a day earlier, on the date before; these are edits to the objects serverAlarms
            // returned.
            raised.get(i).time = yesterdayNoon() - alarms[i][2] * MINUTE;
        }
        ClientCore.getInstance().deleteAlarms(new String[0], handler); // stores the times
        idle(1);
        main = AppDriver.login(user, "pw");
        // The login started LoadDeviceService; running it fills the device list that the other
        // screens use.
        startService("LoadDeviceService");
    }

    /**
     * Yesterday noon keeps every alarm with an offset under 12 hours on one date, whatever the
     * time of the run, and older than any alarm raised during the test.
     */
    private static long yesterdayNoon() {
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        return noon.getTimeInMillis();
    }

    /** Creates and starts the service the app started, as the host would. */
    private static void startService(String name) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Started services of other classes are skipped until a name ends with name; they are
            // consumed, so this helper cannot start them later, and an empty queue fails the test.
            assertNotNull(name + " not started", intent);
        } while (!intent.getComponent().getClassName().endsWith(name));
        // Class.forName takes the app's class from the intent, so callers give only the simple
        // name.
        Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
        idle(1);
    }

    /** Every alarm of the logged-in account on the server, newest first. */
    private List<ResponseAlarmList.Alarm> serverAlarms() {
        final List<ResponseAlarmList.Alarm> found = new ArrayList<>();
        // The anonymous handler collects the reply into found; idle(0) is relied on to deliver it
        // before found is returned.
        ClientCore.getInstance().queryAlarms(null, 0, Long.MAX_VALUE, 0, 0, 1000, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                found.addAll(((ResponseAlarmList) msg.obj).alarms);
            }
        });
        idle(0);
        return found;
    }

    /** The view with this id that is on screen (the pages share the title bar's ids). */
    private static View shown(Activity activity, int id) {
        // A breadth-first walk from the decor view: the first match is the shallowest shown view
        // with that id, and views of hidden pages with the same id are passed over.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view.getId() == id && view.isShown()) {
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        // getResourceEntryName puts the id's name into the failure message.
        throw new AssertionError("not on screen: " + activity.getResources().getResourceEntryName(id));
    }

    private void tap(int id) {
        // performClick calls the click listener without a touch, even on a disabled view; touch is
        // used where the enabled state matters.
        shown(main, id).performClick();
        idle(1);
    }

    /** A tap on a side tab. */
    private void tab(int id) {
        // Tab taps go through the tap filter too; clearing it lets a test switch tabs right after
        // other taps.
        noFastTap();
        tap(id);
    }

    /** The row the list shows for this position, as drawn when scrolled to it. */
    private static View row(ListView list, int position) {
        // A fresh view from the adapter, not a child of the list, so rows off screen can be
        // checked too; clicks still go through the list's own children.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.tv_alarm_dev)).getTypeface();
        // A null typeface counts as not bold; bold marks an alarm not yet read.
        return face != null && face.isBold();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(1);
    }

    /** A finger drags the list down from its top and lets go. */
    private void pull() {
        View view = shown(main, R.id.out_refreshview);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts 10 pixels from the top and moves in 20-pixel steps to 610, a 600-pixel drag that
        // the test relies on to pass the refresh threshold.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 610, 0));
        // The spinner's animation ends in the refresh; the host draws no frames, so it is ended here.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mCircleView"), "onAnimationEnd");
        idle(1);
    }

    @Test
    public void alarmListLoadsEveryPageNewestFirstInDaysAndATappedAlarmStaysRead() throws Exception {
        int[][] alarms = new int[105][];
        for (int i = 0; i < 104; i++) {
            // 104 code-2 alarms cycling over channels 0 to 3, one minute apart, plus one code-3
            // alarm a day earlier: 105 in all, six pages of 20.
            alarms[i] = new int[]{i % 4, 2, i};
        }
        alarms[104] = new int[]{1, 3, 1440};
        start(alarms);
        // The alarm tab opens; the push service starts polling while the list is still loading.
        noFastTap();
        // The click runs without idle, so the looper can be stepped one task at a time and stopped
        // as soon as the first page of 20 is listed; 500 tasks bound the loop.
        shown(main, R.id.rl_alarm).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ListView list = null;
        for (int task = 0; task < 500 && (list == null || list.getAdapter().getCount() < 20); task++) {
            looper.runOneTask();
            list = main.findViewById(R.id.lv_alarm);
        }
        assertEquals(20, list.getAdapter().getCount());
        // The push service starts while later pages are still to load, and after idle exactly 105
        // rows must be listed, so paging neither stops nor repeats alarms.
        startService("GetPushAlarmService");
        idle(1);
        assertEquals(105, list.getAdapter().getCount());
        assertFalse(((SwipeRefreshLayout) shown(main, R.id.out_refreshview)).isRefreshing());
        String yesterday = CommonUtils.formatDate(new Date(yesterdayNoon()), "yyyy-MM-dd");
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_alarm_date).getVisibility());
        assertEquals(yesterday, text(first, R.id.tv_alarm_date));
        // Newest first: row 0 is the zero-minute alarm on channel 0, shown as CH1 under its date
        // header, with code 2 read as Motion.
        assertEquals("Front CH1", text(first, R.id.tv_alarm_dev));
        assertEquals("Motion", text(first, R.id.tv_alarm_type));
        assertEquals(yesterday + " 12:00:00", text(first, R.id.tv_alarm_time));
        assertEquals("Front CH2", text(row(list, 1), R.id.tv_alarm_dev));
        // Row 103 shares the date of the row above, so it has no header; row 104, a day older,
        // starts a new date and its code 3 reads Blind.
        assertEquals(View.GONE, row(list, 103).findViewById(R.id.tv_alarm_date).getVisibility());
        View last = row(list, 104);
        assertEquals(View.VISIBLE, last.findViewById(R.id.tv_alarm_date).getVisibility());
        assertEquals(CommonUtils.formatDate(new Date(yesterdayNoon() - 1440 * MINUTE), "yyyy-MM-dd"),
                text(last, R.id.tv_alarm_date));
        assertEquals("Blind", text(last, R.id.tv_alarm_type));

        assertTrue(bold(row(list, 1)));
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(1);
        // Tapping row 1 marks it read, so it is no longer bold while row 2 still is.
        assertFalse(bold(row(list, 1)));
        assertTrue(bold(row(list, 2)));

        // A new alarm comes; pulling the list shows it on top, and the alarm read stays read.
        ClientCore.getInstance().raiseAlarm("SN4CH0001", 3, 10);
        // The new channel-3 alarm is the newest, so the pull puts it on top as CH4, with code 10
        // read as Cross line.
        pull();
        assertEquals(106, list.getAdapter().getCount());
        assertEquals("Front CH4", text(row(list, 0), R.id.tv_alarm_dev));
        assertEquals("Cross line", text(row(list, 0), R.id.tv_alarm_type));
        // The read alarm moved from row 1 to row 2 and is still not bold, so read state follows
        // the alarm, not its position.
        assertFalse(bold(row(list, 2)));
        assertTrue(bold(row(list, 3)));
    }

    @Test
    public void deletingAsksFirstOneByLongPressAllFromTheTitle() throws Exception {
        // Three code-2 alarms on channels 0, 1 and 2, each a minute older than the one before.
        start(new int[]{0, 2, 0}, new int[]{1, 2, 1}, new int[]{2, 2, 2});
        tab(R.id.rl_alarm);
        ListView list = (ListView) shown(main, R.id.lv_alarm);
        assertEquals(3, list.getAdapter().getCount());
        // Long press on the second alarm, then Cancel: nothing goes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getCount());
        // Checked on the server too, not only in the list.
        assertEquals(3, serverAlarms().size());
        // Again with OK: that alarm alone goes, from the list and the server.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Front CH1", text(row(list, 0), R.id.tv_alarm_dev));
        assertEquals("Front CH3", text(row(list, 1), R.id.tv_alarm_dev));
        List<ResponseAlarmList.Alarm> left = serverAlarms();
        assertEquals(2, left.size());
        // Channel 2's alarm is the oldest, so it comes second in serverAlarms' newest-first order.
        assertEquals(2, left.get(1).channel);
        // Back from the push tab the list shows the alarms it held, and a long press deletes one.
        tap(R.id.ll_alarm_push);
        tap(R.id.ll_alarm_msg);
        list = (ListView) shown(main, R.id.lv_alarm);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // Only channel 0's alarm is left.
        assertEquals(0, serverAlarms().get(0).channel);
        // Deleting all search results (Front CH1's) deletes those alone.
        ClientCore.getInstance().raiseAlarm("SN4CH0001", 1, 2);
        tap(R.id.iv_search);
        ExpandableListView channels = (ExpandableListView) shown(main, R.id.device_list);
        // The first tap expands Front; after it, child 1 of the list is Front's first channel,
        // CH1.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        idle(1);
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        // The to_playback button runs the search.
        tap(R.id.to_playback);
        tap(R.id.iv_delete_all);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListView) shown(main, R.id.lv_alarm)).getAdapter().getCount());
        left = serverAlarms();
        assertEquals(1, left.size());
        // Only the channel-1 alarm outside the search is left.
        assertEquals(1, left.get(0).channel);
        tap(R.id.ll_alarm_push);
        tap(R.id.ll_alarm_msg);
        list = (ListView) shown(main, R.id.lv_alarm);

        // On the message list, delete-all takes every alarm left, here the channel-1 one.
        tap(R.id.iv_delete_all);
        assertEquals("Delete all?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(serverAlarms().isEmpty());
    }

    /** Taps the open button of the list's first alarm; returns its dialog. */
    private Dialog openFirstAlarm() {
        ListView list = (ListView) shown(main, R.id.lv_alarm);
        // getChildAt(0) is the top row on screen, which is the newest alarm while the list is not
        // scrolled.
        list.getChildAt(0).findViewById(R.id.iv_alarm_open).performClick();
        idle(1);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAlarmsDialogOpensThePreviewOfItsChannelOrItsPlayback() throws Exception {
        // One code-2 alarm on channel 1 at yesterday noon.
        start(new int[]{1, 2, 0});
        tab(R.id.rl_alarm);
        Dialog dialog = openFirstAlarm();
        String time = CommonUtils.formatDate(new Date(yesterdayNoon()), "yyyy-MM-dd HH:mm:ss");
        // The dialog shows the device and channel followed by the alarm time in brackets.
        assertEquals("Front CH2 [" + time + "]", ((TextView) dialog.findViewById(R.id.tv_dialog_alarmInfo)).getText());
        dialog.findViewById(R.id.tv_dialog_alarm_cancel).performClick();
        assertFalse(dialog.isShowing());

        openFirstAlarm().findViewById(R.id.tv_dialog_alarm_previewFrg).performClick();
        idle(2);
        assertTrue(PreviewFragment.instance.isVisible());
        // The live view opens with that one channel alone in PreviewFragment.devices.
        assertEquals("Front CH2", PreviewFragment.devices.get(0).getDevicename());

        // The live view replaced the alarm tab, so the tab is opened again.
        tab(R.id.rl_alarm);
        openFirstAlarm().findViewById(R.id.tv_dialog_alarm_playBackFrg).performClick();
        idle(2);
        assertTrue(PlaybackFragment.instance.isVisible());
    }

    /** Sets a wheel of the open date-time popup as a finger's scroll ends on that value. */
    private static void scroll(int picker, int wheel, int by) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        NumberPicker number = (NumberPicker) ((ViewGroup) popup.getContentView().findViewById(picker)).getChildAt(wheel);
        // setValueInternal with true tells the picker's value listener, as the end of a user's
        // scroll does, which setValue does not.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, number, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, number.getValue() + by),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle(1);
    }

    private String shownText(int id) {
        return ((TextView) shown(main, id)).getText().toString();
    }

    @Test
    public void searchFindsTheAlarmsOfAChannelInARangeOfAType() throws Exception {
        // Only the first alarm matches the search below: the second has code 3, the third is on
        // channel 1, and the fourth is four days old, outside the three-day range.
        start(new int[]{0, 2, 0}, new int[]{0, 3, 1}, new int[]{1, 2, 2}, new int[]{0, 2, 4 * 1440});
        tab(R.id.rl_alarm);
        tap(R.id.iv_search);
        tap(R.id.to_playback);
        // Searching with no channel picked is refused with a toast.
        assertEquals("Select a channel", ShadowToast.getTextOfLatestToast());

        // Front's first channel, motion alarms.
        ExpandableListView channels = (ExpandableListView) shown(main, R.id.device_list);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        idle(1);
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        tap(R.id.rl_channel_type);
        // cb_motion selects motion alarms, code 2.
        tap(R.id.cb_motion);
        assertEquals("Motion detection", shownText(R.id.tv_type_name));

        // The range: three days up to now. A start a year earlier pulls the end to three days after
        // it; an end a year later then pulls the start to three days before it.
        String start = shownText(R.id.rb_starttime);
        tap(R.id.rb_starttime);
        // Wheel 0 of the date picker is the year, so -1 moves the start back a year.
        scroll(R.id.datePicker, 0, -1);
        Calendar time = Calendar.getInstance();
        time.setTime(CommonUtils.parseDateMinute(start));
        time.add(Calendar.YEAR, -1);
        assertEquals(CommonUtils.formatDateMinute(time.getTime()), shownText(R.id.rb_starttime));
        time.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(CommonUtils.formatDateMinute(time.getTime()), shownText(R.id.rb_endtime));
        tap(R.id.rb_endtime);
        // Moving the end forward a year brings the range back to its first span, ending now.
        scroll(R.id.datePicker, 0, 1);
        time.add(Calendar.YEAR, 1);
        assertEquals(CommonUtils.formatDateMinute(time.getTime()), shownText(R.id.rb_endtime));
        time.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals(CommonUtils.formatDateMinute(time.getTime()), shownText(R.id.rb_starttime));

        tap(R.id.to_playback);
        ListView list = (ListView) shown(main, R.id.lv_alarm);
        // The search finds the zero-minute channel-0 motion alarm alone.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front CH1", text(row(list, 0), R.id.tv_alarm_dev));
        assertEquals("Motion", text(row(list, 0), R.id.tv_alarm_type));
        assertEquals(CommonUtils.formatDate(new Date(yesterdayNoon()), "yyyy-MM-dd HH:mm:ss"),
                text(row(list, 0), R.id.tv_alarm_time));
        // The live view's channel list, opened meanwhile, picks afresh; the results keep their
        // channel when the screen is covered and shown again.
        tab(R.id.rl_preview);
        tab(R.id.rl_alarm);
        // Pause and resume stand for the screen being covered and shown again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle(1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front CH1", text(row(list, 0), R.id.tv_alarm_dev));

        // Front is deleted meanwhile: its alarms, still listed here and in the messages, open nothing.
        tab(R.id.rl_device);
        ListView devices = (ListView) shown(main, R.id.devlist);
        // Front, in row 0, is deleted through its long-press dialog, which leaves Lan alone.
        devices.getOnItemLongClickListener().onItemLongClick(devices, devices.getChildAt(0), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, devices.getAdapter().getCount());
        tab(R.id.rl_alarm);
        openFirstAlarm().findViewById(R.id.tv_dialog_alarm_previewFrg).performClick();
        idle(2);
        // The preview button leaves the alarm list shown, since the alarm's device is gone.
        assertTrue(shown(main, R.id.lv_alarm).isShown());
        tap(R.id.ll_alarm_push);
        // Back on the message list, the same holds for the playback button.
        tap(R.id.ll_alarm_msg);
        openFirstAlarm().findViewById(R.id.tv_dialog_alarm_playBackFrg).performClick();
        idle(2);
        assertTrue(shown(main, R.id.lv_alarm).isShown());
    }

    /** The server's alarm-push settings of the device with this node id. */
    private DevAlarmInfo serverPush(String nodeId) {
        // The one-element array lets the anonymous handler hand back the reply, which idle(0) is
        // relied on to deliver before the return.
        final DevAlarmInfo[] info = new DevAlarmInfo[1];
        ClientCore.getInstance().getAlarmPush(nodeId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                info[0] = (DevAlarmInfo) msg.obj;
            }
        });
        idle(0);
        return info[0];
    }

    /** Front's node id. */
    private static String frontId() {
        // Looks Front up by name in the app's cached device list, so start must have run first.
        for (Device device : DeviceCache.devices) {
            if (device.getDevicename().equals("Front")) {
                return device.getDeviceId();
            }
        }
        throw new AssertionError("no Front");
    }

    private boolean checked(int id) {
        return ((CheckBox) shown(main, id)).isChecked();
    }

    @Test
    public void pushSettingsShowWhatTheServerHoldsAndSaveTheChange() throws Exception {
        start();
        // This tablet already gets Front's motion and line-crossing alarms.
        String token = AppSettings.getInstance().getPushToken();
        // Notify state 1 with the token listed means push is on, as the later save of 1 shows.
        ClientCore.getInstance().setAlarmPush(frontId(), 1, new int[]{2, 10}, token, handler);
        tab(R.id.rl_alarm);
        tap(R.id.ll_alarm_push);
        ExpandableListView devices = (ExpandableListView) shown(main, R.id.device_list);
        // Two groups, Front and Lan.
        assertEquals(2, devices.getExpandableListAdapter().getGroupCount());
        // Lan is reached by its address: not supported, it stays closed.
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        idle(1);
        assertEquals("IP devices do not support alarm push", ShadowToast.getTextOfLatestToast());
        assertFalse(devices.isGroupExpanded(1));

        // Expanding Front makes child 1 its first channel.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle(1);
        assertTrue(devices.isGroupExpanded(0));
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        idle(1);
        assertEquals("IP devices do not support alarm push", ShadowToast.getTextOfLatestToast()); // no failure
        assertTrue(checked(R.id.cb_push));
        assertTrue(checked(R.id.motion_type));
        assertTrue(checked(R.id.cross_type));
        assertFalse(checked(R.id.blind_type));

        tap(R.id.cb_push);
        tap(R.id.blind_type);
        tap(R.id.iv_save);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        DevAlarmInfo saved = serverPush(frontId());
        assertEquals(0, saved.notifyState);
        // With push off and Blind added, the server holds notify state 0 and the types 10,2,3,
        // with blind's code 3 appended after those already set, and the token is dropped.
        assertEquals("10,2,3", saved.alarmTypes);
        assertFalse(Arrays.asList(saved.notifyParams).contains(token));

        tap(R.id.cb_push);
        tap(R.id.iv_save);
        saved = serverPush(frontId());
        assertEquals(1, saved.notifyState);
        // Turning push back on stores state 1 and lists the token again.
        assertTrue(Arrays.asList(saved.notifyParams).contains(token));
    }

    /** A finger's tap, which a disabled view ignores. */
    private void touch(int id) {
        View view = shown(main, id);
        long now = SystemClock.uptimeMillis();
        // Both events come at (5, 5) inside the view and at the same time, so they make a tap, not
        // a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1);
    }

    private void openAlarmSettings() {
        tab(R.id.rl_config);
        // linearLayout3 on the Settings page opens the alarm settings.
        tap(R.id.linearLayout3);
    }

    @Test
    public void appAlarmSettingsLockInDoNotDisturbAndStayAcrossStarts() throws Exception {
        start();
        openAlarmSettings();
        // Vibration and sound start on, and do-not-disturb starts off.
        assertTrue(checked(R.id.cb_vibration));
        assertTrue(checked(R.id.notification_sound));
        assertFalse(checked(R.id.cb_no_disturb));
        touch(R.id.notification_sound);
        assertFalse(checked(R.id.notification_sound));
        // Turning do-not-disturb on unchecks vibration and disables both the vibration and sound
        // boxes.
        touch(R.id.cb_no_disturb);
        assertFalse(checked(R.id.cb_vibration));
        assertFalse(shown(main, R.id.cb_vibration).isEnabled());
        assertFalse(shown(main, R.id.notification_sound).isEnabled());
        // A tap on the disabled box changes nothing.
        touch(R.id.cb_vibration);
        assertFalse(checked(R.id.cb_vibration));

        // Logging in again builds the screens from the stored settings, which keep do-not-disturb
        // and its locks.
        main = AppDriver.login(user, "pw");
        openAlarmSettings();
        assertTrue(checked(R.id.cb_no_disturb));
        assertFalse(checked(R.id.cb_vibration));
        assertFalse(shown(main, R.id.notification_sound).isEnabled());
        touch(R.id.cb_no_disturb);
        // Turning do-not-disturb off enables the boxes again, so the vibration tap then stores
        // vibration on.
        assertTrue(shown(main, R.id.cb_vibration).isEnabled());
        touch(R.id.cb_vibration);
        assertTrue(AppSettings.getInstance().isVibrationOn());
        assertFalse(AppSettings.getInstance().isNoDisturb());
    }

    /**
     * Front's channel raises a motion alarm in a second after the ones seen so far (the push
     * service tells alarms newer than the newest it saw, to the second, by the real clock).
     */
    private static void raiseNew(int channel) throws InterruptedException {
        long second = System.currentTimeMillis() / 1000;
        // Waits for the wall-clock second to change; called at 12.4 s, it sleeps in 20 ms steps
        // until 13.0 s, so the alarm is in a later second than any before it.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        ClientCore.getInstance().raiseAlarm("SN4CH0001", channel, 2);
    }

    @Test
    public void aNewAlarmIsNotifiedWhileLoggedInSaveInDoNotDisturb() throws Exception {
        start();
        startService("GetPushAlarmService");
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        raiseNew(2);
        // Lets the looper run far enough for the push service to have polled for the new alarm.
        idle(31);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);
        // The text starts with the device and channel, CH3 for channel 2.
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Front CH3 "));
        // The notification also vibrates for 500 ms.
        assertEquals(500, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());

        // A tap brings the running main screen up on the alarm tab.
        notification.contentIntent.send();
        // Robolectric only records the start from the notification's intent, so the test delivers
        // it to the running screen itself.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, opened);
        idle(1);
        assertTrue(shown(main, R.id.ll_alarm_msg).isShown());
        // Cleared so the do-not-disturb check starts with no notifications.
        notifications.cancelAll();

        AppSettings.getInstance().setNoDisturb(true);
        raiseNew(0);
        idle(31);
        // In do-not-disturb no notification is posted at all.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        AppSettings.getInstance().setNoDisturb(false);
        raiseNew(1);
        idle(31);
        // Once do-not-disturb is off, the next alarm notifies again under id 1, channel 1 reading
        // CH2.
        assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().startsWith("Front CH2 "));
    }
}
