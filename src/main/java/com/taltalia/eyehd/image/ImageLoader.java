package com.taltalia.eyehd.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import app.executor.ExecutorManager;

/**
 * Loads the pictures of the file viewer off the UI thread: a picture file as it is, a video as its
 * first frame. Loaded bitmaps are kept in a memory cache keyed by path and sample size.
 */
public class ImageLoader {
    private static ImageLoader instance;

    /** Sized in kilobytes: an eighth of the heap the app may use. */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Shown for a video with no frame to read, so that the viewer still offers to play it. */
    private final Bitmap noFrame = Bitmap.createBitmap(16, 9, Bitmap.Config.RGB_565);

    private ImageLoader() {
    }

    /** The context is not kept: decoding needs only the path. */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns the cached bitmap of path at once, or null and loads it in the background, then hands
     * it (null when the file cannot be decoded) to callback on the UI thread.
     *
     * @param type 0 picture, 1 video (its first frame)
     * @param options decode options for a picture; null for the defaults
     */
    public Bitmap loadBitmap(final int type, final String path, final BitmapFactory.Options options,
            final LoadCallback callback) {
        final String key = options == null ? path : path + "@" + options.inSampleSize;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap read = type == 1 ? firstFrame(path) : BitmapFactory.decodeFile(path, options);
                final Bitmap bitmap = read == null && type == 1 ? noFrame : read;
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap, path);
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap firstFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap, String path);
    }
}
