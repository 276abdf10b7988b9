package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.AppState;
import app.listener.callback.LoadingDialog;
import app.model.Device;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.Player.web.websocket.ClientCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.fragment.BaseWindowFragment;
import com.taltalia.eyehd.fragment.BottomMenuPanel;
import com.taltalia.eyehd.fragment.PreviewFragment;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;

import java.lang.reflect.Field;
import java.util.Map;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The live preview's jobs, driven on the preview tab as a user works it, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewJobsTest {
    private MainActivity main;
    private String playing;

    @Before
    public void fresh() {
        // The app keeps its windows and menu state in statics, which outlive Robolectric's app reset.
        PreviewFragment.devices.clear();
        BottomMenuPanel.windowCount = 4;
        AppState.isFullScreen = false;
        // The tablet is on Wi-Fi (a mobile connection makes the preview stop and warn, another job).
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Logs in, adds the devices (name:id:port:password) as the add screen does, opens the preview tab. */
    private void start(String user, String... devices) throws Exception {
        account(user, devices);
        openPreview();
    }

    private void account(String user, String... devices) throws Exception {
        main = login(user, "pw1");
        playing = main.getString(R.string.playing);
        for (String d : devices) {
            String[] p = d.split(":");
            int port = Integer.parseInt(p[2]);
            Device device = port == 0 ? new Device(false, null, p[0], p[1], 1, "admin", p[3], 0)
                    : new Device(false, null, p[0], p[1], port, 1009, 1, "admin", p[3], 0);
            final boolean[] added = {false};
            DeviceManager.getInstance().addDevice(device, new LoadingDialog() {
                @Override
                public void onSuccess(Object result) {
                    added[0] = true;
                }
            }, main, port == 0 ? 0 : 1);
            for (int n = 0; n < 50 && !added[0]; n++) {
                settle(0.2);
            }
        }
    }

    private void openPreview() throws Exception {
        press(R.id.rl_device);
        press(R.id.rl_preview);
    }

    /** Taps a shown button; the app takes one tap a second on its menus, so a user's taps come that far apart. */
    private void press(int id) throws InterruptedException {
        Thread.sleep(1000);
        assertTrue(main.getResources().getResourceEntryName(id) + " shown", main.findViewById(id).isShown());
        tap(main, id);
        settle(1);
    }

    /** Lets the app's own threads (the state poller, the executors) run as well as the main thread. */
    private static void settle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(100);
            idle(0.2);
        }
    }

    /** Waits until window i's label reads text. */
    private static void await(int i, String text) throws InterruptedException {
        for (int n = 0; n < 50 && !label(i).equals(text); n++) {
            settle(0.2);
        }
        assertEquals(text, label(i));
    }

    /** Ticks channels of a device in the preview's device tree. */
    private void check(int group, int... channels) throws InterruptedException {
        ExpandableListView tree = (ExpandableListView) side().findViewById(R.id.device_list);
        tree.expandGroup(group);
        idle(1);
        for (int ch : channels) {
            int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, ch));
            tree.performItemClick(tree.getChildAt(flat - tree.getFirstVisiblePosition()), flat, 0);
            idle(0.5);
        }
    }

    /** The preview's side panel: the device tree and its "Live view" button. */
    private View side() {
        return main.findViewById(R.id.ll_dev_list_fragment);
    }

    private static PagedDragDropGrid grid() {
        return (PagedDragDropGrid) PreviewFragment.instance.getView().findViewById(R.id.gv_windows);
    }

    private static String label(int window) {
        return ((TextView) grid().getPageView(window).findViewById(R.id.device_name)).getText().toString().trim();
    }

    /** Ticks channels in the tree and taps "Live view". */
    private void play(int group, int... channels) throws InterruptedException {
        check(group, channels);
        side().findViewById(R.id.to_preview_list_devlist).performClick();
    }

    /** The user allows what the app asked for. */
    private void allow() throws InterruptedException {
        assertTrue(answerPermissions(main, true));
        settle(1);
    }

    /** The picture a menu button shows. */
    private int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openChannels() throws Exception {
        // The Hall recorder's password was changed on the recorder after it was added to the account.
        register("pia", "pw1");
        ClientCore.getInstance().login("pia", "pw1", new Handler(Looper.getMainLooper()));
        ClientCore.getInstance().addDevice("Hall", "127.0.0.1", 5800, 8, "admin", "old", new Handler(Looper.getMainLooper()));
        account("pia", "Yard:SN4CH0001:0:1234");
        openPreview();
        check(0, 0);
        play(1, 1);
        await(0, "Hall CH1  " + main.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR));
        await(1, "Yard CH2  " + playing);
        // An empty window's "+" picks one channel for it; a channel already shown is moved there, not shown twice.
        grid().getPageView(2).findViewById(R.id.adddeviceid).performClick();
        settle(1);
        check(1, 1);
        await(2, "Yard CH2  " + playing);
        await(1, "");
    }

    /** The page dots under the grid as the user sees them: "o" a page, "*" the page shown. */
    private String dots() {
        View indicator = main.findViewById(R.id.indicator);
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        StringBuilder dots = new StringBuilder();
        int y = bitmap.getHeight() / 2;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, y) != 0) {
                int start = x;
                while (x < bitmap.getWidth() && bitmap.getPixel(x, y) != 0) {
                    x++;
                }
                dots.append(bitmap.getPixel((start + x) / 2, y) == Color.GRAY ? "o" : "*");
            }
        }
        return dots.toString();
    }

    /** Draws the screen once, as the display does after each change; scrolling animations advance on it. */
    private void frame() {
        View root = main.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static long downTime;

    /** One touch event on the grid at (x, y) in grid pixels, at the app clock's time. */
    private static void event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
        grid().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        idle(0.02);
    }

    /** A finger down at the first point, held hold seconds, moved through the others and lifted at the last. */
    private static void touch(double hold, float... xy) {
        event(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        idle(hold);
        for (int i = 2; i < xy.length; i += 2) {
            event(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        event(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle(0.1);
    }

    /** A fast swipe across the grid; the page scrolls on while the display draws. */
    private void swipe(float fromX, float toX) throws InterruptedException {
        touch(0, fromX, 300, (fromX + toX) / 2, 300, toX, 300);
        settle(1);
        frame();
    }

    @Test
    public void windows() throws Exception {
        start("ola", "Yard:SN4CH0001:0:1234", "Hall:127.0.0.1:5800:admin");
        check(0, 0, 1, 2, 3);
        check(1, 0, 1, 2, 3, 4, 5, 6, 7);
        side().findViewById(R.id.to_preview_list_devlist).performClick();
        // Twelve channels: pages of 4, 9, 16 and 1 windows (single windows keep whole pages of 16).
        await(1, "Yard CH2  " + playing);
        assertEquals("*oo", dots());
        press(R.id.bt_nine_main);
        await(8, "Hall CH5  " + playing);
        assertEquals("*o", dots());
        press(R.id.bt_sixteen_main);
        await(11, "Hall CH8  " + playing);
        assertEquals("*", dots());
        press(R.id.bt_one_main);
        assertEquals("*ooooooooooooooo", dots());
        press(R.id.bt_four_main);
        assertEquals("*oo", dots());
        // Swipe to the next page and back.
        swipe(800, 100);
        await(4, "Hall CH1  " + playing);
        assertEquals("o*o", dots());
        swipe(100, 800);
        assertEquals("*oo", dots());
        // A double tap shows that window alone, another brings the four back.
        touch(0, 720, 200);
        touch(0, 720, 200);
        settle(1);
        await(1, "Yard CH2  " + playing);
        assertEquals("o*oooooooooo", dots());
        touch(0, 640, 350);
        touch(0, 640, 350);
        settle(1);
        assertEquals("*oo", dots());
        // Window 1 dragged onto window 0 swaps them; count buttons are ignored during a drag.
        event(MotionEvent.ACTION_DOWN, 720, 200);
        idle(1);
        event(MotionEvent.ACTION_MOVE, 400, 200);
        press(R.id.bt_one_main);
        event(MotionEvent.ACTION_MOVE, 240, 200);
        event(MotionEvent.ACTION_UP, 240, 200);
        await(0, "Yard CH2  " + playing);
        await(1, "Yard CH1  " + playing);
        assertEquals("*oo", dots());
        // Window 2 dragged off the top of the grid closes.
        touch(1, 240, 600, 240, 300, 240, 10);
        settle(1);
        assertNotNull(grid().getPageView(2).findViewById(R.id.adddeviceid));
        assertEquals("", label(2));
        // Nine windows from the full-screen menu.
        press(R.id.menu_full_screen);
        assertTrue(main.findViewById(R.id.menu_vertical).isShown());
        assertEquals(main.getWindow().getDecorView().getHeight(), grid().getHeight());
        ((RadioButton) main.findViewById(R.id.bt_nine)).setChecked(true);
        settle(1);
        await(8, "Hall CH5  " + playing);
        assertEquals("*o", dots());
        press(R.id.menu_full_screen);
        assertFalse(main.findViewById(R.id.menu_vertical).isShown());
        press(R.id.bt_four_main);
        assertEquals("*oo", dots());
        // The app starts again: the last session's windows come back.
        press(R.id.rl_device);
        main.finish();
        PreviewFragment.devices.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(0, "Yard CH2  " + playing);
        await(1, "Yard CH1  " + playing);
        assertEquals("", label(2));
        assertEquals("*oo", dots());
    }

    @Test
    public void actions() throws Exception {
        start("ida", "Yard:SN4CH0001:0:1234");
        play(0, 0, 1);
        await(0, "Yard CH1  " + playing);
        await(1, "Yard CH2  " + playing);
        // A snapshot of a window that plays nothing is not taken.
        touch(0, 240, 600);
        press(R.id.menu_capture);
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Snapshot of window 1, once the user allows storage.
        touch(0, 720, 200);
        press(R.id.menu_capture);
        allow();
        String root = StorageUtil.getInstance().getExternalDir() + "/EyeHD/";
        assertEquals(String.format(main.getString(R.string.pic_saved), root + "image/"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, files("image").length);
        // Recording, with its mark on the window.
        press(R.id.menu_record);
        assertNotNull(grid().getPageView(1).findViewById(R.id.record_icon));
        assertEquals(R.drawable.btn_live_view_record_pre, icon(R.id.menu_record));
        press(R.id.menu_record);
        assertEquals(String.format(main.getString(R.string.end_record), root + "video/"), ShadowToast.getTextOfLatestToast());
        assertTrue(files("video")[0].endsWith(".mp4"));
        assertNull(grid().getPageView(1).findViewById(R.id.record_icon));
        // Sound, then talk (once the microphone is allowed), which stops the sound and keeps it off.
        press(R.id.menu_sound);
        assertEquals(R.drawable.btn_live_view_listen_pre, icon(R.id.menu_sound));
        press(R.id.menu_mic);
        allow();
        assertEquals(R.drawable.btn_live_view_talk_pre, icon(R.id.menu_mic));
        assertEquals(R.drawable.btn_live_view_listen, icon(R.id.menu_sound));
        press(R.id.menu_sound);
        assertEquals(main.getString(R.string.preview_audio_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_live_view_listen, icon(R.id.menu_sound));
        press(R.id.menu_mic);
        assertEquals(R.drawable.selector_playback_btn_talk, icon(R.id.menu_mic));
        // Stream: main, sub, third, main.
        for (int stream : new int[]{R.drawable.selector_playback_btn_sub_stream,
                R.drawable.selector_playback_btn_third_stream, R.drawable.selector_playback_btn_stream}) {
            press(R.id.menu_stream);
            assertEquals(stream, icon(R.id.menu_stream));
        }
        // Fit the pictures in their windows, then tile them again.
        ImageView picture = (ImageView) grid().getPageView(0).findViewById(R.id.preview_image_id);
        press(R.id.menu_corridorMode);
        assertEquals(ImageView.ScaleType.FIT_CENTER, picture.getScaleType());
        press(R.id.menu_corridorMode);
        assertEquals(ImageView.ScaleType.FIT_XY, picture.getScaleType());
        // The windows saved as a view named with a number past int's range; the next save still offers a name.
        viewName().setText("My View 12345678901");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("My View 0", viewName().getText().toString());
    }

    /** Taps "save the windows as a view" and returns the name field of the dialog it opens. */
    private EditText viewName() throws InterruptedException {
        press(R.id.menu_add_to_collect);
        Thread.sleep(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_collect_picture).performClick();
        idle(0.5);
        return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    /** The camera's pan, tilt, zoom, focus and iris as the device stand-in holds them for window w's player. */
    private static int[] ptz(int w) throws Exception {
        Field cores = BaseWindowFragment.class.getDeclaredField("playerCores");
        cores.setAccessible(true);
        Object core = ((Map<?, ?>) cores.get(PreviewFragment.instance)).get(w);
        Field ptz = PlayerCore.class.getDeclaredField("ptz");
        ptz.setAccessible(true);
        return ((int[]) ptz.get(core)).clone();
    }

    /** Holds a button of the PTZ panel for the given seconds. */
    private void hold(int id, double seconds) throws InterruptedException {
        View button = main.findViewById(R.id.rl_cloud).findViewById(id);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(seconds);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        settle(0.4);
    }

    /** Taps the button of the first preset's row that shows this picture (save, play, delete). */
    private void preset(int picture) throws InterruptedException {
        main.findViewById(R.id.tv_cloud_preset).performClick();
        idle(0.5);
        ViewGroup row = (ViewGroup) ((ListView) main.findViewById(R.id.listview_in_cloud)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageView
                    && shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId() == picture) {
                row.getChildAt(i).performClick();
            }
        }
        main.findViewById(R.id.tv_cloud_ptz).performClick();
        settle(0.4);
    }

    @Test
    public void ptzAndZoom() throws Exception {
        start("uma", "Yard:SN4CH0001:0:1234");
        play(0, 0, 1);
        await(0, "Yard CH1  " + playing);
        // PTZ on a window that plays nothing keeps the four windows.
        touch(0, 240, 600);
        press(R.id.menu_cloud);
        assertEquals("*", dots());
        press(R.id.menu_cloud);
        // PTZ on window 0: it shows alone, with the PTZ panel.
        touch(0, 240, 200);
        press(R.id.menu_cloud);
        assertEquals("*ooo", dots());
        assertTrue(main.findViewById(R.id.rl_cloud).isShown());
        hold(R.id.iv_cloud_circle_up, 1);
        int[] up = ptz(0);
        assertTrue(up[1] > 0 && up[0] == 0);
        idle(1);
        assertArrayEquals("the release stopped the move", up, ptz(0));
        hold(R.id.iv_cloud_circle_left_down, 1);
        assertTrue(ptz(0)[0] < 0 && ptz(0)[1] < up[1]);
        hold(R.id.iv_largefocallength, 1);
        hold(R.id.iv_farfocus, 1);
        hold(R.id.iv_largaperture, 1);
        assertTrue(ptz(0)[2] > 0 && ptz(0)[3] > 0 && ptz(0)[4] > 0);
        // A finger dragged up on the picture tilts the camera up.
        int tilt = ptz(0)[1];
        touch(0.1, 480, 300, 480, 250, 480, 200, 480, 150, 480, 100);
        settle(1);
        assertTrue(ptz(0)[1] > tilt);
        // The stream is not switched in PTZ mode.
        press(R.id.menu_stream);
        assertEquals(R.drawable.selector_playback_btn_stream, icon(R.id.menu_stream));
        // Preset 1: set, move away, call back; once cleared a call moves nothing.
        preset(android.R.drawable.ic_menu_save);
        int[] saved = ptz(0);
        hold(R.id.iv_cloud_circle_right, 1);
        preset(android.R.drawable.ic_media_play);
        assertArrayEquals(saved, ptz(0));
        preset(android.R.drawable.ic_menu_delete);
        hold(R.id.iv_cloud_circle_right, 1);
        int[] moved = ptz(0);
        preset(android.R.drawable.ic_media_play);
        assertArrayEquals(moved, ptz(0));
        // The speed bar starts at the stored speed (5); at its slowest (1) a move goes a fifth as far.
        SeekBar speed = (SeekBar) ((ViewGroup) main.findViewById(R.id.rl_cloud_seekbar)).getChildAt(0);
        assertTrue(speed.isShown());
        assertEquals(4, speed.getProgress());
        long t = SystemClock.uptimeMillis();
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 5, 0));
        tilt = ptz(0)[1];
        hold(R.id.iv_cloud_circle_up, 1);
        assertEquals(up[1] / 5.0, ptz(0)[1] - tilt, 1);
        // Leaving PTZ brings the four windows back.
        press(R.id.menu_cloud);
        assertEquals("*", dots());
        assertFalse(main.findViewById(R.id.rl_cloud).isShown());
        // Digital zoom: the window alone, zoomed by a double tap on its picture, then back.
        press(R.id.menu_digitalZoom);
        assertEquals("*ooo", dots());
        ImageView picture = (ImageView) grid().getPageView(0).findViewById(R.id.preview_image_id);
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        touch(0, 480, 300);
        touch(0, 480, 300);
        settle(1);
        frame();
        float[] after = new float[9];
        picture.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
        press(R.id.menu_digitalZoom);
        assertEquals("*", dots());
    }

    /** What the serial-id device itself holds for a custom command (light 1954 of a channel, outputs 1956). */
    private static byte[] device(int command, int channel) {
        byte[] data = new byte[20];
        data[5] = (byte) channel;
        return new PlayerClient().CallCustomFunc("SN4CH0001", command, data);
    }

    @Test
    public void lightOutputsAndPictures() throws Exception {
        start("eli", "Yard:SN4CH0001:0:1234", "Hall:127.0.0.1:5800:admin");
        check(0, 0);
        play(1, 0);
        await(0, "Yard CH1  " + playing);
        await(1, "Hall CH1  " + playing);
        // Smart light: auto, off, manual, auto, on the selected channel only.
        touch(0, 240, 200);
        settle(2);
        assertEquals(R.drawable.selector_bottom_light_auto, icon(R.id.menu_smartLight));
        int[] modes = {0, 1, 2};
        int[] icons = {R.drawable.selector_bottom_light_close, R.drawable.selector_bottom_light_manual,
                R.drawable.selector_bottom_light_auto};
        for (int i = 0; i < 3; i++) {
            press(R.id.menu_smartLight);
            assertEquals(icons[i], icon(R.id.menu_smartLight));
            assertEquals(modes[i], device(1954, 0)[0]);
            assertEquals(2, device(1954, 1)[0]);
        }
        // Alarm outputs: listed with their states; switching Gate on reaches the device.
        press(R.id.menu_alarmOutput);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView outputs = (ListView) dialog.findViewById(R.id.listview_alarmoutput);
        assertEquals("Siren", ((TextView) outputs.getChildAt(0).findViewById(R.id.tv_alarm_output_name)).getText());
        assertTrue(((CheckBox) outputs.getChildAt(0).findViewById(R.id.cb_alarm_output)).isChecked());
        assertFalse(((CheckBox) outputs.getChildAt(1).findViewById(R.id.cb_alarm_output)).isChecked());
        outputs.getChildAt(1).findViewById(R.id.cb_alarm_output).performClick();
        settle(1);
        assertEquals(1, device(1956, 0)[84 + 2]);
        dialog.dismiss();
        // The Hall recorder has neither: its light button does nothing and no outputs are listed.
        touch(0, 720, 200);
        settle(2);
        press(R.id.menu_smartLight);
        assertEquals(R.drawable.selector_bottom_light_close, icon(R.id.menu_smartLight));
        assertEquals(2, device(1954, 0)[0]);
        press(R.id.menu_alarmOutput);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A picture of each playing channel is kept (first after 30 s) for its row in the tree.
        for (int n = 0; n < 40 && files(".channels/Yard CH1").length == 0; n++) {
            settle(2);
        }
        assertEquals(1, files(".channels/Yard CH1").length);
        ExpandableListView tree = (ExpandableListView) side().findViewById(R.id.device_list);
        tree.collapseGroup(0);
        tree.expandGroup(0);
        idle(1);
        ImageView row = (ImageView) tree.getChildAt(1).findViewById(R.id.iv_pic);
        assertEquals(0, shadowOf(row.getDrawable()).getCreatedFromResId());
        // Close all stops every window; after Play all they play and their pictures are taken again.
        String first = files(".channels/Yard CH1")[0];
        press(R.id.bt_all_close_main);
        await(0, "Yard CH1  " + main.getString(R.string.stop));
        await(1, "Hall CH1  " + main.getString(R.string.stop));
        settle(1);
        press(R.id.bt_all_play_main);
        await(0, "Yard CH1  " + playing);
        await(1, "Hall CH1  " + playing);
        // The tree's Live view then keeps Yard CH1 and puts Yard CH2 where Hall CH1 played: pictures follow the channels.
        String[] hall = files(".channels/Hall CH1");
        check(1, 0);
        play(0, 1);
        await(1, "Yard CH2  " + playing);
        for (int n = 0; n < 40 && !(files(".channels/Yard CH1").length == 1 && !files(".channels/Yard CH1")[0].equals(first)
                && files(".channels/Yard CH2").length == 1); n++) {
            settle(2);
        }
        assertNotEquals(first, files(".channels/Yard CH1")[0]);
        assertEquals(1, files(".channels/Yard CH2").length);
        assertArrayEquals(hall, files(".channels/Hall CH1"));
    }
}
