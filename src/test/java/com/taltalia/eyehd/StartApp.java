package com.taltalia.eyehd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host would on a landscape tablet: the manifest's launcher activity, then each
 * activity it starts, with its shared storage mounted, lets it run, prints the screen it reaches and writes a picture of it to
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the launcher and follows the activities it starts; returns the one it reaches. */
    public static Activity launch() throws Exception {
        // A tablet has its shared storage mounted, where the app keeps its pictures, videos and logs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host's native graphics crash when first set up by concurrent decodes on the app's loader
        // threads; one decode on the main thread first sets them up.
        File warm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm.jpeg");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.decodeFile(warm.getPath());
        // A new process has no file provider roots yet; the provider would keep those of an earlier run.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            String name = intent.getComponent().getClassName();
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Prints the screen's title and visible texts and writes a picture of it to target/NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        show(launch(), "start");
    }
}
