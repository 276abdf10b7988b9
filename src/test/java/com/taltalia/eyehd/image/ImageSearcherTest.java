/*
 * Creates timestamp-named pictures and videos, plus two files that must be ignored, under EyeHD in
 * mounted shared storage. It then runs ImageSearcher.searchMedia and pumps the main looper until
 * the callback delivers a result. The checks cover filtering, newest-first order, type 0 for
 * pictures and 1 for videos, day sections counted from 1, and the day string.
 */
package com.taltalia.eyehd.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.base.model.ImageFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageSearcherTest {

    /**
     * Creates the folder first so createNewFile can succeed.
     */
    private static File touch(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    @Test
    public void listsTheAppsPicturesAndVideosNewestFirstInDaySections() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "EyeHD");
        File oldPicture = touch(new File(root, "image"), "20260101093000123.jpeg");
        File newVideo = touch(new File(root, "video"), "20260102080000000.mp4");
        File newPicture = touch(new File(root, "image"), "20260102101500500.jpeg");
        // The first of these two names is not a timestamp, and the second has an extension that is
        // not a media one; only three files are expected back.
        touch(new File(root, "image"), "holiday.jpeg");
        touch(new File(root, "video"), "20260102080000000.txt");

        final List<ImageFile> found = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag.
        final boolean[] done = {false};
        new ImageSearcher(RuntimeEnvironment.getApplication()).searchMedia(new ImageSearcher.ResultCallback() {
            @Override
            public void onResult(List<ImageFile> result) {
                found.addAll(result);
                done[0] = true;
            }
        });
        // Waits up to 500 × 10 ms = 5 s, running whatever the search posts to the main looper.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, found.size());
        assertEquals(newPicture.getAbsolutePath(), found.get(0).getPath());
        assertEquals(newVideo.getAbsolutePath(), found.get(1).getPath());
        assertEquals(oldPicture.getAbsolutePath(), found.get(2).getPath());
        assertEquals(0, found.get(0).getType());
        assertEquals(1, found.get(1).getType());
        // The newer day forms section 1 and the older day section 2.
        assertEquals(1, found.get(1).getSection());
        assertEquals(2, found.get(2).getSection());
        assertEquals("2026-01-01", found.get(2).getTime());
    }
}
