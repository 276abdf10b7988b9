/*
 * Robolectric tests that sign in to the app against the cloud server and drive the device tab, the
 * add and edit form, the device tree and the favourites, checking both what the screens show and
 * the device list the server holds. Each test first files an account and its devices on the server
 * through ClientCore (account, cloudAdd). It then calls start, which logs in through AppDriver and
 * runs the LoadDeviceService that the login started, so the devices are loaded before any tab is
 * opened. Helpers find the visible fragment anywhere in the support fragment tree and tap with
 * press or click. Both of these end in settle, which lets worker threads answer and the main
 * looper run what they posted.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.answerPermissions;
import static com.taltalia.eyehd.AppDriver.idle;
import static com.taltalia.eyehd.AppDriver.login;
import static com.taltalia.eyehd.AppDriver.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppState;
import app.db.ActivityCleanup;
import app.model.Device;
import app.model.DeviceGroup;

import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.ResponseDevList;
import com.Player.web.websocket.ClientCore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.fragment.AddDeviceFragment;
import com.taltalia.eyehd.fragment.AddListFragment;
import com.taltalia.eyehd.fragment.CollectChannelListFragment;
import com.taltalia.eyehd.fragment.CollectPictureListFragment;
import com.taltalia.eyehd.fragment.DevManagerLeftFrg;
import com.taltalia.eyehd.fragment.DeviceListFragment;
import com.taltalia.eyehd.fragment.PlaybackFragment;
import com.taltalia.eyehd.fragment.PreviewFragment;
import com.taltalia.eyehd.fragment.SearchOnlineDevFrg;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** Issue 12: the device tab, adding, editing, ordering and deleting devices, the device tree and the favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {
    /**
     * The activity the login opened; start sets it, and every helper that looks up views or
     * fragments reads it.
     */
    private MainActivity main;

    /** A fresh start (no windows, live view) whose screen draws frames and runs view animations, as a device does. */
    @Before
    public void freshStart() {
        // Empties the static window maps of live view and playback and sets both list modes to 1,
        // so a test starts with no channel in any window; playing() reads devices directly.
        PreviewFragment.devices.clear();
        PreviewFragment.listMode = 1;
        PlaybackFragment.deviceMap.clear();
        PlaybackFragment.listMode = 1;
        // Each test starts in live view, not playback.
        AppState.playbackMode = false;
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawing() {
        // These are static switches on ShadowView, so they are turned off again after each test
        // rather than left on for the next.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** Registers user and files devices "name:id:port:channels:user:password" in the account. */
    private static void account(String user, String... devices) {
        // Every test account uses the password "pw", which start also passes to login.
        register(user, "pw");
        // The client logs in as the new user before the devices are added, so the addDevice calls
        // act in that user's session.
        ClientCore.getInstance().login(user, "pw", new Handler(Looper.getMainLooper()));
        for (String device : devices) {
            cloudAdd(device);
        }
        // One second of looper time lets the main-thread handlers of the register, login and add
        // replies run before the app starts.
        idle(1);
    }

    private static void cloudAdd(String device) {
        // The limit of -1 keeps trailing empty fields: "Hall:SN1CH0002:0:1:admin:" gives six parts
        // with an empty password, whereas the default split would drop the last part and p[5]
        // would throw ArrayIndexOutOfBoundsException.
        String[] p = device.split(":", -1);
        // Fields go in as name, id (serial or address), port, channel count, user and password;
        // the serial devices here are given port 0.
        ClientCore.getInstance().addDevice(p[0], p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4], p[5],
                new Handler(Looper.getMainLooper()));
    }

    /** The account's devices on the server as "name:channels,". */
    private static String cloud() {
        // Final because the anonymous handler appends to it from handleMessage.
        final StringBuilder names = new StringBuilder();
        ClientCore.getInstance().getDevList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                for (TDevNodeInfor node : ((ResponseDevList) msg.obj).nodes) {
                    // Only root nodes (parent id 0) are devices; their channel nodes hang below
                    // them and are skipped, so a device with four channels adds "Porch:4," once.
                    if (node.dwParentNodeId == 0) {
                        names.append(node.sNodeName).append(':').append(node.iDevChNum).append(',');
                    }
                }
            }
        });
        // The reply's handler runs on the main looper, so names is filled only while this idle
        // runs and is read only afterwards.
        idle(0.1);
        return names.toString();
    }

    /** Logs in and lets the device list load as the service started by the login does. */
    private void start(String user) throws Exception {
        // AppDriver.login marks the guide as seen, starts the app, logs in on the login screen and
        // returns the MainActivity opened from it.
        main = login(user, "pw");
        Intent service;
        // Robolectric records started services without running them, so every recorded start is
        // drained here; only LoadDeviceService is built, and any other service is dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(LoadDeviceService.class.getName())) {
                // Flags 0 and start id 1, as a service's first start would get.
                Robolectric.buildService(LoadDeviceService.class, service).create().startCommand(0, 1);
            }
        }
        // Gives the service's loading work time to answer before the tab is opened.
        settle();
    }

    /** Lets the app's work threads answer and the main thread run what they posted. */
    private static void settle() throws InterruptedException {
        // Four rounds of a 40 ms real sleep followed by half a second of looper time: the sleeps
        // give worker threads real time to post, and the idles run what they posted, moving the
        // app's clock 2 s in all.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(40);
            idle(0.5);
        }
    }

    /** A tap the app's one-second double-tap filter (on the real clock) lets through. */
    private static void press(View view) throws InterruptedException {
        // A 1.1 s sleep on the real clock is longer than the one-second filter, so the tap that
        // follows is never dropped as too fast.
        Thread.sleep(1100);
        view.performClick();
        settle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Searches recursively, so a fragment nested in another visible fragment's child manager
        // is found too.
        T found = find(main.getSupportFragmentManager(), type);
        assertNotNull(type.getSimpleName() + " not shown", found);
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Only added fragments whose view is shown on screen count, so a hidden fragment of
            // the same class is skipped; the first match in the manager's order wins.
            if (fragment != null && fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown()) {
                // A fragment of the wanted type is returned without looking at its children; any
                // other fragment has its child manager searched.
                T found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing shown matches; shown turns that into a failed assertion that names the
        // class.
        return null;
    }

    private static View view(Fragment fragment, int id) {
        // Searches only the fragment's own view, so the same id in another pane is not hit.
        return fragment.getView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    /**
     * Unlike press, this does no real-clock wait before the click.
     */
    private static void click(Fragment fragment, int id) throws InterruptedException {
        view(fragment, id).performClick();
        settle();
    }

    /** Taps the save (or edit) icon of the device form and returns the toast it gave. */
    private String save() throws InterruptedException {
        // Clearing the toasts first makes getTextOfLatestToast return null when the tap gave no
        // toast, instead of an earlier toast's text.
        ShadowToast.reset();
        // iv_right is the form's title-bar icon; on a device's details the first tap turns on
        // editing, which is why the edit test calls save once without checking the result.
        press(view(shown(AddDeviceFragment.class), R.id.iv_right));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the picker of a form field and taps its item. */
    private void pick(int id, int item) throws InterruptedException {
        press(view(shown(AddDeviceFragment.class), id));
        // The picker is a dialog holding a list, and item is a position in that list; for example
        // item 1 of et_playback is what the add test later reads back as "Sub stream".
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_adddev);
        // getChildAt(item) finds the row only while it is laid out among the visible rows.
        list.performItemClick(list.getChildAt(item), item, item);
        settle();
    }

    private void deviceTab() throws InterruptedException {
        // Tab switches go through press, so the real-clock filter never drops them.
        press(main.findViewById(R.id.rl_device));
    }

    private void addPage(int choice) throws InterruptedException {
        // tv_add_device opens AddListFragment, and choice picks manual entry (ll_manual_add) or
        // the LAN search (ll_online_add).
        main.findViewById(R.id.tv_add_device).performClick();
        settle();
        click(shown(AddListFragment.class), choice);
    }

    private ListView deviceList() {
        return (ListView) view(shown(DevManagerLeftFrg.class), R.id.devlist);
    }

    /** The names in the device tab's list, as "a,b,". */
    private String listed() {
        ListView list = deviceList();
        StringBuilder names = new StringBuilder();
        // Reads the adapter, not the row views, so rows scrolled off screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Device) list.getAdapter().getItem(i)).getDevicename()).append(',');
        }
        return names.toString();
    }

    private void showDevice(int row) throws InterruptedException {
        ListView list = deviceList();
        // row is an adapter position and is also passed as the item id.
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
    }

    private static void longPress(ListView list, int row) throws InterruptedException {
        // Calls the long-click listener directly, with the id the adapter gives for the row,
        // rather than timing a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        settle();
    }

    /** Leaves the device tab and comes back to it, which reloads the list from the server. */
    private void revisit() throws InterruptedException {
        press(main.findViewById(R.id.rl_preview));
        deviceTab();
    }

    /** Pulls the list down from its top, as a user asks for a refresh. */
    private static void pull(View view) throws InterruptedException {
        // All events share t as their down time, and their event times step forward so the view
        // sees one drag that lasts 700 ms.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Moves from y 25 to y 605 in 20 px steps, which is 30 moves and about 600 px below the 5
        // px start.
        for (int y = 25; y <= 605; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release at y 605 ends the pull; settle then lets the reload from the server answer.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 605, 0));
        settle();
    }

    private static void answer(Dialog dialog, int button) throws InterruptedException {
        ((AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    /**
     * A depth-first search for the first EditText in a dialog's view tree, since the name dialogs'
     * field is found here without an id.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition fails at once for a view that is not a group, so a leaf that is not
        // an EditText gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types a name into the latest name dialog, taps OK and returns the toast it gave. */
    private static String name(String text) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        input(dialog.getWindow().getDecorView()).setText(text);
        // Reset after typing and before OK, so the text returned is only the toast that OK gave,
        // or null if it gave none.
        ShadowToast.reset();
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    private DeviceListFragment tree() {
        return shown(DeviceListFragment.class);
    }

    /** Taps the check box of a device in the device tree. */
    private static void checkGroup(ExpandableListView list, int group) throws InterruptedException {
        // Turns the group index into a packed position, then into a flat list position, and
        // subtracts the first visible position to get the row's child index; the group row must be
        // on screen.
        list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                - list.getFirstVisiblePosition()).findViewById(R.id.cb_item_device).performClick();
        settle();
    }

    /** Taps (or long-presses) a channel of the tree, its device opened. */
    private static void tapChannel(ExpandableListView list, int group, int child, boolean longPress) throws InterruptedException {
        // Expanding first makes the channel rows exist, and settle lays them out before their flat
        // position is read.
        list.expandGroup(group);
        settle();
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        // The flat position counts the group rows and expanded children above the channel: group 0
        // expanded, child 1 gives row 2.
        int row = list.getFlatListPosition(packed);
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        if (longPress) {
            // The long press is given the packed position as its id, while the tap uses the
            // adapter's item id for the row.
            list.getOnItemLongClickListener().onItemLongClick(list, view, row, packed);
        } else {
            list.performItemClick(view, row, list.getItemIdAtPosition(row));
        }
        settle();
    }

    private String playing() {
        StringBuilder names = new StringBuilder();
        // Windows 0 to 15 are read in order; an empty window adds nothing, so "Porch CH2," means
        // one window is playing.
        for (int i = 0; i < 16; i++) {
            Device device = PreviewFragment.devices.get(i);
            names.append(device == null ? "" : device.getDevicename() + ",");
        }
        return names.toString();
    }

    private String string(int id, Object... args) {
        // Format arguments fill the string; for example max_16 with 4 gives the playback limit
        // toast.
        return main.getString(id, args);
    }

    @Test
    public void deviceTabListsTheAccountReloadsAndShowsADevice() throws Exception {
        // Only one device is on the server at login; the second is added on the server afterwards,
        // so only the pull refresh can bring it into the list.
        account("tab", "Porch:SN4CH0001:0:4:admin:1234");
        start("tab");
        deviceTab();
        assertEquals("Porch,", listed());
        cloudAdd("Yard:127.0.0.1:5800:8:admin:admin");
        pull(view(shown(DevManagerLeftFrg.class), R.id.xrefreshview));
        assertEquals("Porch,Yard,", listed());

        showDevice(1);
        AddDeviceFragment details = shown(AddDeviceFragment.class);
        assertEquals("Yard", text(details, R.id.tv_app_title_text));
        assertEquals("127.0.0.1", text(details, R.id.et_server_address));
        assertEquals("5800", text(details, R.id.et_server_port));
        assertEquals("8", text(details, R.id.et_chanel));
        // The details open read-only, with the name field disabled.
        assertFalse(view(details, R.id.et_name).isEnabled());

        // Its live view plays the device's channels.
        press(view(details, R.id.to_preview_devlist));
        // Eight channels fill eight windows, each named "<device> CH<n>".
        assertEquals("Yard CH1,Yard CH2,Yard CH3,Yard CH4,Yard CH5,Yard CH6,Yard CH7,Yard CH8,", playing());
    }

    @Test
    public void addByIdCountsChannelsKeepsStreamsAndRefusesMistakes() throws Exception {
        account("ida");
        start("ida");
        deviceTab();
        addPage(R.id.ll_manual_add);
        AddDeviceFragment add = shown(AddDeviceFragment.class);
        // A new form hides the button that opens live view.
        assertFalse(view(add, R.id.to_preview_devlist).isShown());
        type(add, R.id.et_name, "");
        assertEquals(string(R.string.input_device_name), save());

        type(add, R.id.et_name, "Porch");
        type(add, R.id.et_serial, "SN4CH0001");
        // A wrong password and then an unknown serial are both refused with add_failed, and the
        // server list stays empty.
        type(add, R.id.et_pwd, "4321");
        assertEquals(string(R.string.add_failed), save());
        type(add, R.id.et_serial, "SN9NONE99");
        type(add, R.id.et_pwd, "1234");
        assertEquals(string(R.string.add_failed), save());
        assertEquals("", cloud());

        type(add, R.id.et_serial, "SN4CH0001");
        // Item 1 of the playback stream picker, which must survive a reload from the server.
        pick(R.id.et_playback, 1);
        assertEquals(string(R.string.add_succeed), save());
        // The app fills in the channel count itself after the add; the test types none.
        assertEquals("4", text(add, R.id.et_chanel));
        assertEquals("Porch,", listed());
        assertEquals("Porch:4,", cloud());

        addPage(R.id.ll_manual_add);
        add = shown(AddDeviceFragment.class);
        type(add, R.id.et_name, "Porch");
        type(add, R.id.et_serial, "SN1CH0002");
        // A second device with a taken name is refused, and the server still holds one device.
        assertEquals(string(R.string.devicename_already_exist), save());
        assertEquals("Porch:4,", cloud());

        // Reloaded from the server, the device keeps the streams chosen when it was added.
        revisit();
        showDevice(0);
        assertEquals("Sub stream", text(shown(AddDeviceFragment.class), R.id.et_real));
        assertEquals("Sub stream", text(shown(AddDeviceFragment.class), R.id.et_playback));
    }

    @Test
    public void addByAddressChecksTheAddress() throws Exception {
        account("ipa");
        start("ipa");
        deviceTab();
        addPage(R.id.ll_manual_add);
        // Item 1 of the device type picker switches the form to address entry.
        pick(R.id.et_devtype, 1);
        AddDeviceFragment add = shown(AddDeviceFragment.class);
        type(add, R.id.et_name, "Yard");
        // "my cam" is neither an IP address nor a domain name, so the address check fails; the
        // empty port is then refused on its own.
        type(add, R.id.et_server_address, "my cam");
        type(add, R.id.et_server_port, "5800");
        type(add, R.id.et_pwd, "admin");
        assertEquals(string(R.string.IP_DNSS_address_error), save());
        type(add, R.id.et_server_address, "127.0.0.1");
        type(add, R.id.et_server_port, "");
        assertEquals(string(R.string.input_service_port), save());

        type(add, R.id.et_server_port, "5800");
        assertEquals(string(R.string.add_succeed), save());
        assertEquals("8", text(add, R.id.et_chanel));
        assertEquals("Yard,", listed());
        assertEquals("Yard:8,", cloud());
    }

    @Test
    public void qrCodeFillsTheSerialOnceTheCameraIsAllowed() throws Exception {
        // What the camera will see: a QR code of a serial, in scan.png (see README).
        BitMatrix code = new QRCodeWriter().encode("SN1CH0002", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Draws the matrix one pixel at a time: i % 240 is x and i / 240 is y, black where a
        // module is set and white elsewhere.
        for (int i = 0; i < 240 * 240; i++) {
            picture.setPixel(i % 240, i / 240, code.get(i % 240, i / 240) ? 0xff000000 : 0xffffffff);
        }
        // Written before the app starts, so the picture is in place when the scanner opens.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        account("qra");
        start("qra");
        deviceTab();
        addPage(R.id.ll_manual_add);
        EditText serial = (EditText) view(shown(AddDeviceFragment.class), R.id.et_serial);

        // Refused the camera, the app explains and opens no scanner.
        touchScanIcon(serial);
        assertTrue(answerPermissions(main, false));
        settle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Not allowed"));
        // Drains every started intent and requires each to have no component, so no scanner
        // activity was started.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }

        // The permissions are granted directly, so the second touch needs no permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        touchScanIcon(serial);
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        Robolectric.buildActivity(CaptureActivity.class, scanner).setup();
        // Lets the scanner's result reach the serial field of the form.
        settle();
        assertEquals("SN1CH0002", serial.getText().toString());
    }

    private static void touchScanIcon(EditText serial) throws InterruptedException {
        // Only ACTION_DOWN is sent, 4 px inside the right padding at mid-height, where the field's
        // scan icon is; the test expects the down alone to start the scan.
        long t = SystemClock.uptimeMillis();
        serial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                serial.getWidth() - serial.getPaddingRight() - 4, serial.getHeight() / 2f, 0));
        settle();
    }

    @Test
    public void lanSearchFillsTheFormAsAnAddressDevice() throws Exception {
        account("lan");
        start("lan");
        deviceTab();
        addPage(R.id.ll_online_add);
        ListView found = (ListView) view(shown(SearchOnlineDevFrg.class), R.id.devlist_online_search);
        // The LAN search lists two devices; row 1 is used.
        assertEquals(2, found.getAdapter().getCount());
        found.performItemClick(found.getChildAt(1), 1, 1);
        settle();

        AddDeviceFragment add = shown(AddDeviceFragment.class);
        // The found device fills the form as device type item 1, with its address and port.
        assertEquals(main.getResources().getStringArray(R.array.devType)[1], text(add, R.id.et_devtype));
        assertEquals("127.0.0.1", text(add, R.id.et_server_address));
        assertEquals("5813", text(add, R.id.et_server_port));
        type(add, R.id.et_name, "Gate");
        // No user name is filled in by the search, so the first save asks for one.
        assertEquals(string(R.string.input_username), save());
        type(add, R.id.et_uname, "admin");
        assertEquals(string(R.string.add_succeed), save());
        assertEquals("Gate,", listed());
        // The device at port 5813 reports 10 channels.
        assertEquals("Gate:10,", cloud());
    }

    @Test
    public void editSavesTheChangesAndTheNewChannelCount() throws Exception {
        // Yard is first in the list and Porch second.
        account("edi", "Yard:127.0.0.1:5800:8:admin:admin", "Porch:SN4CH0001:0:4:admin:1234");
        start("edi");
        deviceTab();
        showDevice(0);
        assertEquals("Yard", text(shown(AddDeviceFragment.class), R.id.tv_app_title_text));
        save();
        AddDeviceFragment edit = shown(AddDeviceFragment.class);
        assertTrue(view(edit, R.id.et_name).isEnabled());
        type(edit, R.id.et_name, "Porch");
        // Renaming to another device's name is refused.
        assertEquals(string(R.string.devicename_already_exist), save());

        // Moved to the demo recorder at port 5813: ten channels, no password, third stream.
        type(edit, R.id.et_name, "Gate");
        type(edit, R.id.et_server_port, "5813");
        type(edit, R.id.et_pwd, "");
        // Item 2 of the live stream picker, read back after the reload as "Third stream".
        pick(R.id.et_real, 2);
        assertEquals(string(R.string.modify_success), save());
        // The channel count is refreshed from the device at the new port: 10.
        assertEquals("10", text(edit, R.id.et_chanel));
        assertEquals("Gate,Porch,", listed());
        // The renamed device keeps Yard's place in the list.
        assertEquals("Gate:10,Porch:4,", cloud());
        revisit();
        showDevice(0);
        assertEquals("Third stream", text(shown(AddDeviceFragment.class), R.id.et_real));
    }

    @Test
    public void reorderStaysAfterAReloadAndDeleteAsksFirst() throws Exception {
        account("ord", "Porch:SN4CH0001:0:4:admin:1234", "Yard:127.0.0.1:5800:8:admin:admin",
                "Hall:SN1CH0002:0:1:admin:");
        start("ord");
        deviceTab();
        assertEquals("Porch,Yard,Hall,", listed());
        // Hall's handle dragged to the top.
        ListView list = deviceList();
        // Row 2 is Hall; the handle's window position minus the list's gives the touch point in
        // list coordinates, 5 px inside the handle.
        View handle = list.getChildAt(2).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] - origin[1] + 5, 0));
        // Moving to y 10 and releasing there drops the row at the top.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 10, 0));
        settle();
        assertEquals("Hall,Porch,Yard,", listed());
        revisit();
        assertEquals("Hall,Porch,Yard,", listed());

        // The first long press on row 1 is cancelled, and nothing is deleted.
        longPress(deviceList(), 1);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Hall,Porch,Yard,", listed());
        longPress(deviceList(), 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.resure_delete), shadowOf(confirm).getTitle().toString());
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall,Yard,", listed());
        // The server lists its devices in its own order, which differs from the dragged order the
        // tab shows.
        assertEquals("Yard:8,Hall:1,", cloud());

        // The delete icon of the details does the same.
        showDevice(1);
        // Row 1 is now Yard; its details' delete icon asks for the same confirmation.
        click(shown(AddDeviceFragment.class), R.id.iv_delete);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hall,", listed());
        revisit();
        assertEquals("Hall,", listed());
    }

    @Test
    public void deviceTreePicksChannelsForPreviewAndPlaybackWithinTheLimit() throws Exception {
        account("tre", "Porch:SN4CH0001:0:4:admin:1234", "Yard:127.0.0.1:5800:8:admin:admin");
        start("tre");
        // One empty window: the tree lists each device's channels and lets one be tapped for it.
        main.findViewById(R.id.adddeviceid).performClick();
        settle();
        // Group 0, child 1 is Porch CH2.
        tapChannel(tree().deviceListView, 0, 1, false);
        assertEquals("Porch CH2,", playing());

        // Several: the playing channel stays checked, the device's box checks all its channels.
        ExpandableListView tree = tree().deviceListView;
        // Checking Yard's box checks all 8 of its channels, while Porch CH2 stays checked: 9
        // windows in all.
        checkGroup(tree, 1);
        DeviceGroup yard = (DeviceGroup) tree.getExpandableListAdapter().getGroup(1);
        assertEquals(8, yard.getCheckedCount());
        click(tree(), R.id.to_preview_list_devlist);
        assertEquals("Porch CH2,Yard CH1,Yard CH2,Yard CH3,Yard CH4,Yard CH5,Yard CH6,Yard CH7,Yard CH8,", playing());

        // Playback takes at most four.
        press(main.findViewById(R.id.rl_playback));
        tree = tree().deviceListView;
        ShadowToast.reset();
        // Checking Yard's 8 channels against the playback limit of 4 gives the toast and checks
        // only 4.
        checkGroup(tree, 1);
        yard = (DeviceGroup) tree.getExpandableListAdapter().getGroup(1);
        assertEquals(string(R.string.max_16, 4), ShadowToast.getTextOfLatestToast());
        assertEquals(4, yard.getCheckedCount());
        assertEquals(4, DeviceListFragment.checkedDevices.size());
        // Tapping the box again unchecks all four.
        checkGroup(tree, 1);
        assertEquals(0, yard.getCheckedCount());
        assertEquals(0, DeviceListFragment.checkedDevices.size());
    }

    /** Plays the four channels of the account's first device through the device tree. */
    private void playFirstDevice() throws InterruptedException {
        // Group 0 is Porch, whose four channels fill the windows.
        checkGroup(tree().deviceListView, 0);
        click(tree(), R.id.to_preview_list_devlist);
    }

    private void collect(int choice) throws InterruptedException {
        // The collect menu offers filing a channel into a folder (iv_collect_channel) or saving
        // the windows as a named view (iv_collect_picture).
        press(main.findViewById(R.id.menu_add_to_collect));
        press(ShadowDialog.getLatestDialog().findViewById(choice));
    }

    private static void fileInFirstFolder() throws InterruptedException {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.collect_folder_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
    }

    /** The favourites pane's groups as "name:channels,". */
    private String pane() {
        ExpandableListView pane = shown(CollectChannelListFragment.class).deviceListView;
        StringBuilder groups = new StringBuilder();
        // Counts each group's channels through the adapter, so collapsed groups are counted too.
        for (int i = 0; i < pane.getExpandableListAdapter().getGroupCount(); i++) {
            groups.append(((DeviceGroup) pane.getExpandableListAdapter().getGroup(i)).getName()).append(':')
                    .append(pane.getExpandableListAdapter().getChildrenCount(i)).append(',');
        }
        return groups.toString();
    }

    private void confirmRemoval() throws InterruptedException {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The message must be the one asking whether to remove the favourite.
        assertEquals(string(R.string.is_cancel_all_collect), shadowOf(confirm).getMessage().toString());
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void favouriteFoldersKeepChannelsPerUser() throws Exception {
        account("fav", "Porch:SN4CH0001:0:4:admin:1234");
        start("fav");
        playFirstDevice();
        collect(R.id.iv_collect_channel);
        Dialog folders = ShadowDialog.getLatestDialog();
        folders.findViewById(R.id.iv_collect_title_addfolder).performClick();
        settle();
        // An empty folder name is refused, and the name dialog stays open.
        assertEquals(string(R.string.favorite_empty), name(""));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        name("Front");
        folders = ShadowDialog.getLatestDialog();
        folders.findViewById(R.id.iv_collect_title_addfolder).performClick();
        settle();
        // A second folder named "Front" is refused; the dialog is then cancelled.
        assertEquals(string(R.string.favorite_exists), name("Front"));
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ListView list = (ListView) folders.findViewById(R.id.collect_folder_list);
        // Files the selected window's channel, Porch CH1, into Front.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        assertEquals("Porch CH1", ActivityCleanup.getInstance(main).getFolderDevices("fav", "Front").get(0).getDevicename());
        // Folders are kept per user: the same folder name under another user is empty.
        assertTrue(ActivityCleanup.getInstance(main).getFolderDevices("other", "Front").isEmpty());

        // The favourites pane shows the folder with its channel, then the devices with theirs; a
        // long press takes the channel out.
        main.findViewById(R.id.iv_devlist_2).performClick();
        settle();
        assertEquals("Front:1,Porch:4,", pane());
        // A long press on the folder's only channel asks to remove it.
        tapChannel(shown(CollectChannelListFragment.class).deviceListView, 0, 0, true);
        confirmRemoval();
        assertTrue(ActivityCleanup.getInstance(main).getFolderDevices("fav", "Front").isEmpty());
        assertEquals("Porch:4,", pane());

        // Filed again, it is taken out from the device tree too.
        collect(R.id.iv_collect_channel);
        fileInFirstFolder();
        main.findViewById(R.id.iv_devlist_1).performClick();
        settle();
        tapChannel(tree().deviceListView, 0, 0, true);
        confirmRemoval();
        assertTrue(ActivityCleanup.getInstance(main).getFolderDevices("fav", "Front").isEmpty());

        // Filed, its device deleted and added again, and the new channel filed: the pane shows the
        // new one, as the old one's device is gone.
        collect(R.id.iv_collect_channel);
        fileInFirstFolder();
        deviceTab();
        // Deletes Porch from the tab, then files it again on the server as a new device.
        longPress(deviceList(), 0);
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        cloudAdd("Porch:SN4CH0001:0:4:admin:1234");
        revisit();
        // Back in live view with the device tree, so the new Porch's channels can be played and
        // filed.
        press(main.findViewById(R.id.rl_preview));
        main.findViewById(R.id.iv_devlist_1).performClick();
        settle();
        playFirstDevice();
        collect(R.id.iv_collect_channel);
        fileInFirstFolder();
        // The folder holds both the old entry and the new one, yet the pane shows one channel
        // because the old one's device is gone.
        assertEquals(2, ActivityCleanup.getInstance(main).getFolderDevices("fav", "Front").size());
        main.findViewById(R.id.iv_devlist_2).performClick();
        settle();
        assertEquals("Front:1,Porch:4,", pane());
    }

    @Test
    public void savedViewsAreNamedRenamedOpenedAndDeleted() throws Exception {
        account("vie", "Porch:SN4CH0001:0:4:admin:1234", "Yard:127.0.0.1:5800:8:admin:admin");
        start("vie");
        playFirstDevice();
        collect(R.id.iv_collect_picture);
        // The name dialog suggests "My View 0".
        assertEquals("My View 0", input(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getText().toString());
        assertEquals(string(R.string.preview_collect_pic_name_empty), name(""));
        // An empty name is refused first; the suggested name is then accepted.
        assertEquals(string(R.string.operation_success), name("My View 0"));
        collect(R.id.iv_collect_picture);
        // Saving again under the same name is refused, and the dialog is cancelled.
        assertEquals(string(R.string.favorite_exists), name("My View 0"));
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        // Other channels play; the saved view brings the first ones back.
        checkGroup(tree().deviceListView, 0);
        checkGroup(tree().deviceListView, 1);
        click(tree(), R.id.to_preview_list_devlist);
        assertTrue(playing().startsWith("Yard CH1,"));
        main.findViewById(R.id.iv_devlist_3).performClick();
        settle();
        ListView views = (ListView) view(shown(CollectPictureListFragment.class), R.id.lv_collect_pic);
        longPress(views, 0);
        // Item 0 of the long-press menu renames the saved view; item 1 deletes it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        name("Porch view");
        assertEquals("Porch view", views.getAdapter().getItem(0));
        // Selects the view before the button that plays it.
        views.performItemClick(views.getChildAt(0), 0, 0);
        click(shown(CollectPictureListFragment.class), R.id.butn_topreview_in_pic);
        assertEquals("Porch CH1,Porch CH2,Porch CH3,Porch CH4,", playing());

        longPress(views, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, views.getAdapter().getCount());
        // The deleted view was the selected one: with none selected the button empties the windows.
        click(shown(CollectPictureListFragment.class), R.id.butn_topreview_in_pic);
        assertEquals("", playing());
    }
}
