/*
 * Drives the app's Files tab, image viewer and video player under Robolectric over real files that
 * a playing PlayerCore channel writes into the album and video folders. Each test first produces
 * snapshots and recordings through camera(), snapshot() and recording(), then logs in, opens the
 * tab and grants the storage permission before asserting on the grid, the viewer pages, share
 * intents or deletions. The helpers share the per-test fields set in storage() and openPager(), so
 * storage() must run before any file is written. Waiting is done by polling with waitFor, because
 * loading and playback run on background threads.
 */
package com.taltalia.eyehd;

import static com.taltalia.eyehd.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.ImagePagerActivity;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.activity.PlayVideoActivity;

import common.app.core.adapter.FileAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.base.model.ImageFile;

/**
 * Issue 16: the Files tab, the viewer, the video player, share and delete, over the pictures and
 * recordings that a playing channel (the device stand-in's PlayerCore) writes where the preview has it write them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {
    /**
     * The folders are set in storage(), the channel is created on first use by camera(), and the
     * viewer's start intent is kept by openPager() for handing a result back to MainActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File imageDir, videoDir;
    private PlayerCore camera;
    private Intent pagerIntent;

    @Before
    public void storage() throws Exception {
        // Both subfolders sit under an EyeHD folder on external storage, and the tests read and
        // write files there directly.
        File root = new File(Environment.getExternalStorageDirectory(), "EyeHD");
        imageDir = new File(root, "image");
        videoDir = new File(root, "video");
        // A new process has no earlier tap that the app's tap filter would hold this test's first tap against.
        noFastTap();
    }

    // ---- the files, written by a playing channel into the preview's album and video paths ----

    private PlayerCore camera() {
        // The channel is created and started at most once per test, so every snapshot and
        // recording in one test comes from the same playing PlayerCore.
        if (camera == null) {
            camera = new PlayerCore(app);
            // The paths are given with a trailing slash, and the capture toast asserted later ends
            // in the same slash.
            camera.SetAlbumPath(imageDir.getPath() + "/");
            camera.SetVideoPath(videoDir.getPath() + "/");
            camera.InitParam("SN4CH0001:0:0:admin:1234", 0, new ImageView(app));
            camera.Play();
            // idle(1) lets the started channel run before the first capture request reaches it.
            idle(1);
        }
        return camera;
    }

    private static List<String> names(File dir) {
        String[] names = dir.list();
        // A folder that does not exist yet makes list() return null, which is treated as empty so
        // the first file written into a new folder is still detected.
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /** The one file that appears in dir while the action runs. */
    private static File written(File dir, Runnable action) throws Exception {
        // Written files are found by comparing folder listings before and after the action, and
        // the helper fails unless exactly one new name appears.
        List<String> before = names(dir);
        // The files are named by millisecond timestamps, so without this pause a file written
        // right after the previous one could get the same name and would not show up as new.
        Thread.sleep(3); // the names are milliseconds
        action.run();
        List<String> after = names(dir);
        after.removeAll(before);
        assertEquals(1, after.size());
        return new File(dir, after.get(0));
    }

    private File snapshot() throws Exception {
        return written(imageDir, () -> camera().SetSnapPicture(true));
    }

    /** A recording of about millis of real time (the stand-in writes its length from the wall clock). */
    private File recording(long millis) throws Exception {
        return written(videoDir, () -> {
            // The record time is set before recording starts, and the recording is stopped only
            // after the sleep so its length follows real elapsed time.
            camera().SetVideorecordtime(1200, true);
            camera().SetSnapVideo(true);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // A Runnable cannot throw checked exceptions, so an interruption fails the test as
                // an assertion error.
                throw new AssertionError(e);
            }
            camera().SetSnapVideo(false);
        });
    }

    // ---- the screens ----

    /** Lets the background threads post their answers (the app's clock stands still meanwhile). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 250 times at 20 ms, about five seconds of real time. After each sleep,
        // idle(0) runs posted work without moving the app's clock, and the last call() decides
        // pass or fail.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue("timed out", done.call());
    }

    /** Answers the permission request the activity made, if any, as a user who allows it. */
    private void allow(Activity activity) {
        answerPermissions(activity, true);
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.file_grid);
    }

    private static boolean loaded(MainActivity main) {
        // The adapter is null until the permission is answered, and its loaded flag turns true
        // only after the background load posts its result.
        return grid(main).getAdapter() != null && ((FileAdapter) grid(main).getAdapter()).loaded;
    }

    private MainActivity openFiles(String user) throws Exception {
        // This is the full path to a loaded Files tab: log in, tap the tab, grant storage, then
        // wait for the adapter to load.
        MainActivity main = login(user, "pw1");
        tap(main, R.id.rl_file);
        allow(main);
        waitFor(() -> loaded(main));
        idle(1);
        return main;
    }

    private static List<String> listed(MainActivity main) {
        List<String> paths = new ArrayList<>();
        // The grid order is the adapter's order, so tests compare it with an ordered list of
        // absolute paths.
        for (int i = 0; i < grid(main).getCount(); i++) {
            paths.add(((ImageFile) grid(main).getItemAtPosition(i)).getPath());
        }
        return paths;
    }

    private static List<String> paths(File... files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private static View cell(MainActivity main, int position, int id) {
        // getChildAt counts only the rows that are on screen, so the adapter position is shifted
        // by the first visible position. The landscape 1280x800 screen keeps the few test files
        // visible.
        return grid(main).getChildAt(position - grid(main).getFirstVisiblePosition()).findViewById(id);
    }

    private static void select(MainActivity main, int position) {
        cell(main, position, R.id.iv_file_check).performClick();
        // performClick on the check box toggles that file's selection, and the half second of idle
        // lets the edit bar update its buttons.
        idle(0.5);
    }

    /** Taps a file of the list and starts the viewer it asks for. */
    private ImagePagerActivity openPager(MainActivity main, int position) {
        // The item click starts the viewer for a result. Robolectric only records that request, so
        // the viewer is built by hand from the recorded intent.
        grid(main).performItemClick(grid(main).getChildAt(position), position, position);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no viewer", asked);
        // The intent is kept because receiveResult in the delete test must name the same request
        // to deliver the viewer's result.
        pagerIntent = asked.intent;
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pagerIntent).setup().get();
        idle(0.5);
        return pager;
    }

    private static View page(ImagePagerActivity pager, int id) {
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        // The adapter is asked for the object at the current item, and that object is searched as
        // a Fragment for the view.
        Object shown = viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        return ((Fragment) shown).getView().findViewById(id);
    }

    private static void touch(View view, long down, long at, int action, float x) {
        // Each event is sent at mid-height with x as given and no modifier keys, and the down time
        // ties the events of one gesture together.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, view.getHeight() / 2f, 0));
    }

    /** A finger drawn from right to left over the viewer. */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, 1000);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 90 px every 10 ms take the finger from x=1000 to x=100 within 100 ms.
            // The release at 110 ms then ends a fast, long fling leftward, which turns the pager
            // forward one page.
            touch(view, t, t + i * 10, MotionEvent.ACTION_MOVE, 1000 - 90 * i);
        }
        touch(view, t, t + 110, MotionEvent.ACTION_UP, 100);
        idle(1);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        touch(view, t, t, MotionEvent.ACTION_DOWN, x);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x);
        // There are two taps at the centre, each 50 ms long, with the second starting 100 ms after
        // the first, close enough to count as a double tap.
        touch(view, t + 100, t + 100, MotionEvent.ACTION_DOWN, x);
        touch(view, t + 100, t + 150, MotionEvent.ACTION_UP, x);
        idle(1);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The horizontal scale factor of the view's image matrix is read, and it grows when the
        // picture zooms in.
        return values[Matrix.MSCALE_X];
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String day(File file) {
        String name = file.getName();
        // The day is taken from the file name: its first four characters, then the next two and
        // the next two, joined with dashes. This matches the section labels only for names that
        // start with digits.
        return name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8);
    }

    private byte[] read(Uri uri) throws Exception {
        // Shared files must come through the app's FileProvider authority. The loop copies the
        // stream until read reports the end, so the whole file is compared.
        assertEquals("com.spcprocloudhd.eyehd.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static AlertDialog confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be on screen and carry the expected title before one of its
        // buttons is pressed.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    // ---- the jobs ----

    @Test
    public void filesTabListsTheSnapshotsAndRecordingsNewestFirstInDaySections() throws Exception {
        File older = snapshot();
        File video = recording(0);
        File newer = snapshot();
        // A copy with an older timestamp name must form its own day section. The copy with a
        // non-timestamp name is expected to be left out of the list altogether.
        File lastYear = new File(imageDir, "20240101093000123.jpeg");
        Files.copy(older.toPath(), lastYear.toPath());
        Files.copy(older.toPath(), new File(imageDir, "holiday.jpeg").toPath());

        MainActivity main = login("fay", "pw1");
        tap(main, R.id.rl_file);
        assertEquals("Files", text(main, R.id.tv_main_title));
        // Before the permission is answered the adapter has not loaded, so listing waits on the
        // user's grant.
        assertFalse(loaded(main)); // the storage permission comes first
        allow(main);
        waitFor(() -> loaded(main));
        idle(1);

        // The listing is newest first by name, mixes pictures and recordings, and excludes the
        // non-timestamp name.
        assertEquals(paths(newer, video, older, lastYear), listed(main));
        TextView today = (TextView) cell(main, 0, R.id.tv_file_section);
        assertEquals(day(newer), today.getText().toString());
        assertEquals(View.VISIBLE, today.getVisibility());
        // Row 1 falls on the same day as row 0, so its label is kept invisible, not gone, and the
        // cells keep the same height.
        assertEquals(View.INVISIBLE, cell(main, 1, R.id.tv_file_section).getVisibility());
        TextView before = (TextView) cell(main, 3, R.id.tv_file_section);
        assertEquals("2024-01-01", before.getText().toString());
        assertEquals(View.VISIBLE, before.getVisibility());
        // The video badge shows only on the recording's cell.
        assertEquals(View.VISIBLE, cell(main, 1, R.id.iv_file_video).getVisibility());
        assertEquals(View.GONE, cell(main, 0, R.id.iv_file_video).getVisibility());
        assertNotNull(((ImageView) cell(main, 0, R.id.iv_file_thumb)).getDrawable());
    }

    @Test
    public void withoutStorageTheFilesTabSaysNoSdCard() throws Exception {
        snapshot();
        MainActivity main = login("gil", "pw1");
        // Storage is removed after login but before the tab is opened, so the tab's own storage
        // check is what produces the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // the card taken out
        ShadowToast.reset();
        tap(main, R.id.rl_file);
        allow(main);
        waitFor(() -> loaded(main));
        assertTrue(ShadowToast.showedToast("No SD card"));
        // The load still completes with an empty grid, even though a snapshot exists on disk.
        assertEquals(0, grid(main).getCount());
    }

    @Test
    public void aTapOpensTheViewerAtTheFileWhereASwipeTurnsAPictureZoomsAndAVideoOffersPlay() throws Exception {
        File older = snapshot();
        recording(0);
        snapshot();
        MainActivity main = openFiles("gus");

        // Position 1 is the recording, between the two snapshots, so the indicator reads 2 of 3
        // and the page shows its play overlay.
        ImagePagerActivity pager = openPager(main, 1);
        assertEquals("2/3", pager.getIndicatorText());
        waitFor(() -> page(pager, R.id.iv_video_bg).getVisibility() == View.VISIBLE);

        // Swiping forward reaches the last position, the oldest snapshot, whose page hides the
        // play overlay.
        swipeLeft(pager.findViewById(R.id.pager));
        assertEquals("3/3", pager.getIndicatorText());
        ImageView picture = (ImageView) page(pager, R.id.image);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(View.GONE, page(pager, R.id.iv_video_bg).getVisibility());
        // the snapshot itself, not the list's thumbnail of it
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(older.getPath(), size);
        // The drawable's width must equal the file's full decoded width, which a smaller thumbnail
        // would not have.
        assertEquals(size.outWidth, picture.getDrawable().getIntrinsicWidth());
        float fitted = scale(picture);
        doubleTap(picture);
        // A double tap must zoom to more than one and a half times the fitted scale.
        assertTrue(scale(picture) > fitted * 1.5f);
    }

    @Test
    public void theVideoPlaysWithItsLengthPausesResumesTogglesSoundAndTakesASnapshot() throws Exception {
        // A recording of 2100 ms is expected to show a length of 00:00:02.
        File video = recording(2100);
        MainActivity main = openFiles("hal");
        ImagePagerActivity pager = openPager(main, 0);
        waitFor(() -> page(pager, R.id.iv_video_bg).getVisibility() == View.VISIBLE);
        page(pager, R.id.iv_video_bg).performClick();
        // Tapping the overlay starts the player with the recording's absolute path in the "path"
        // extra, and the player is built from that intent.
        Intent asked = shadowOf(pager).getNextStartedActivity();
        assertEquals(video.getAbsolutePath(), asked.getStringExtra("path"));
        ActivityController<PlayVideoActivity> shown = Robolectric.buildActivity(PlayVideoActivity.class, asked).setup();
        PlayVideoActivity play = shown.get();
        assertEquals("00:00:02", text(play, R.id.tv_total_in_title));
        assertEquals("1/1", text(play, R.id.indicator));
        // Sent to the background and brought back twice, it still polls the position once.
        waitFor(() -> pollers() > 0);
        long pollers = pollers();
        // Two rounds of pause, stop, restart and resume must not start another polling thread. The
        // 100 ms sleep gives any extra thread time to appear before the count is compared.
        shown.pause().stop().restart().resume().pause().stop().restart().resume();
        Thread.sleep(100);
        assertEquals(pollers, pollers());

        // The player's position follows the app's clock, so idle(1.5) moves it past one second for
        // the status text.
        idle(1.5);
        waitFor(() -> text(play, R.id.tv_status_in_title).equals("00:00:01"));
        File still = written(imageDir, () -> press(play, R.id.menu_capture));
        assertTrue(ShadowToast.showedToast("Picture saved to " + imageDir.getPath() + "/"));
        assertTrue(still.getName().matches("\\d{17}\\.jpeg"));
        // The capture is saved as a 17-digit timestamp JPEG, 640 pixels wide.
        assertEquals(640, BitmapFactory.decodeFile(still.getPath()).getWidth());

        press(play, R.id.menu_pause);
        assertEquals(View.VISIBLE, visibility(play, R.id.iv_video_bg));
        // While paused, three seconds of app clock and one real position report must leave the
        // position at one second and the activity open.
        idle(3);
        Thread.sleep(700); // one more report of the position
        idle(0);
        assertEquals("00:00:01", text(play, R.id.tv_status_in_title));
        assertFalse(play.isFinishing());

        // The PlayerCore is read from the private mPlayer field to check its voice pause flag,
        // which is toggled off and on by two presses.
        PlayerCore player = (PlayerCore) field(play, "mPlayer");
        press(play, R.id.menu_voice);
        assertTrue(player.GetIsVoicePause());
        press(play, R.id.menu_voice);
        assertFalse(player.GetIsVoicePause());

        // Pressing the overlay resumes playback and hides it, and the video then plays to its end,
        // which finishes the activity.
        press(play, R.id.iv_video_bg);
        assertEquals(View.GONE, visibility(play, R.id.iv_video_bg));
        idle(1);
        waitFor(play::isFinishing); // played to the end
    }

    /** The running threads that poll a playing video's position. */
    private static long pollers() {
        // Threads are recognised by any stack frame from PlayVideoActivity's StateThread class, so
        // threads that have ended are not counted.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("PlayVideoActivity$StateThread"))).count();
    }

    /** A tap that lets no time pass on the app's clock (the player's position runs on it). */
    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Reads a private field of the object's own class by reflection. Fields declared in
     * superclasses are not found this way.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void sharesOneOrSeveralSelectedFilesThroughTheFileProvider() throws Exception {
        File older = snapshot();
        File video = recording(0);
        File newer = snapshot();
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Share");
        // An activity that accepts SEND and SEND_MULTIPLE of any type is registered so the share
        // intents have a target to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        MainActivity main = openFiles("ida");

        tap(main, R.id.iv_file_edit2);
        assertEquals(View.VISIBLE, visibility(main, R.id.rl_edit2));
        // With nothing selected, the share button is disabled and tapping it starts nothing.
        assertFalse(main.findViewById(R.id.iv_file_share).isEnabled());
        tap(main, R.id.iv_file_share); // nothing selected: nothing to share
        assertNull(shadowOf(main).getNextStartedActivity());

        select(main, 0);
        assertTrue(main.findViewById(R.id.iv_file_share).isEnabled());
        tap(main, R.id.iv_file_share);
        Intent one = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/jpeg", one.getType());
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Row 0 is the newest snapshot. A single file is shared with SEND, its own MIME type and a
        // read grant on the provider URI.
        assertArrayEquals(Files.readAllBytes(newer.toPath()), read((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)));

        tap(main, R.id.iv_all_select_file);
        tap(main, R.id.iv_file_share);
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
        assertEquals("file/*", all.getType());
        List<Uri> uris = all.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        File[] expected = {newer, video, older};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(expected[i].toPath()), read(uris.get(i)));
        }
        // Select all toggles: when everything is already selected it clears the selection, and
        // share becomes disabled again.
        tap(main, R.id.iv_all_select_file); // all selected: select all clears
        assertFalse(main.findViewById(R.id.iv_file_share).isEnabled());

        tap(main, R.id.iv_file_edit_cancel2);
        assertEquals(View.GONE, visibility(main, R.id.rl_edit2));
        assertEquals(View.VISIBLE, visibility(main, R.id.iv_file_edit2));

        ImagePagerActivity pager = openPager(main, 1);
        tap(pager, R.id.iv_file_share);
        Intent fromViewer = shadowOf(pager).getNextStartedActivity();
        // Sharing from the viewer on the recording uses the video MIME type.
        assertEquals("video/mp4", fromViewer.getType());
        assertArrayEquals(Files.readAllBytes(video.toPath()), read((Uri) fromViewer.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Cancel leaves no selection behind: a new snapshot is listed when the tab shows again.
        tap(main, R.id.iv_file_edit2);
        select(main, 0);
        tap(main, R.id.iv_file_edit_cancel2);
        File latest = snapshot();
        // Each tab tap is preceded by noFastTap so that the two quick tab switches are not dropped
        // by the tap filter, and coming back to Files reloads the list.
        for (int tab : new int[]{R.id.rl_preview, R.id.rl_file}) {
            noFastTap();
            tap(main, tab);
        }
        waitFor(() -> listed(main).contains(latest.getAbsolutePath()));
    }

    @Test
    public void deletesSelectedFilesAfterConfirmationFromTheListAndTheViewer() throws Exception {
        File older = snapshot();
        File video = recording(0);
        File newer = snapshot();
        MainActivity main = openFiles("joe");

        tap(main, R.id.iv_file_edit2);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing selected, delete shows no dialog, so the latest dialog is still the earlier
        // one.
        tap(main, R.id.iv_file_delete); // nothing selected: no question
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        select(main, 0);
        select(main, 1);
        tap(main, R.id.iv_file_delete);
        // The negative button leaves both selected files on disk.
        confirm("Delete?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(newer.exists() && video.exists());
        tap(main, R.id.iv_file_delete);
        confirm("Delete?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the grid shrinks to the one unselected file.
        waitFor(() -> grid(main).getCount() == 1);
        assertFalse(newer.exists() || video.exists());
        assertEquals(paths(older), listed(main));

        tap(main, R.id.iv_file_edit_cancel2);
        ImagePagerActivity pager = openPager(main, 0);
        tap(pager, R.id.iv_file_delete);
        // The viewer asks for the storage permission before it shows its delete question.
        allow(pager);
        idle(1);
        confirm("Delete?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertFalse(older.exists());
        assertTrue(pager.isFinishing());
        // After deleting, the viewer finishes with result code 200, and MainActivity must get that
        // result to reload an empty list.
        assertEquals(200, shadowOf(pager).getResultCode());
        shadowOf(main).receiveResult(pagerIntent, 200, shadowOf(pager).getResultIntent());
        waitFor(() -> grid(main).getCount() == 0);
    }
}
