/*
 * Gathers the app's saved .jpeg photos and .mp4 videos from its folders on external storage, on
 * the shared executor, and hands the list to a callback on the thread that called searchMedia. The
 * worker scans the video folder and then the image folder, keeping files whose names parse as a
 * timestamp. It sorts them with TimeDescComparator and gives each distinct day a section number.
 * The list goes back through a Handler with what 1, or with what 0 and an empty list when storage
 * is not mounted, in which case a toast comes first.
 */
package com.taltalia.eyehd.image;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.core.base.model.ImageFile;
import app.executor.ExecutorManager;

import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.MessageUtil;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.utils.TimeDescComparator;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ImageSearcher {
    public interface ResultCallback {
        public void onResult(List<ImageFile> result);
    }

    private Context context;

    public ImageSearcher(Context context) {
        this.context = context;
    }

    public void searchMedia(final ResultCallback callback) {
        // Created with no Looper argument, so searchMedia must be called on a thread with a
        // Looper, such as the main thread, where the callback then runs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 1:
                        // The list is read back from the message bundle under the key "result".
                        callback.onResult((List<ImageFile>) bundle.get("result"));
                        break;
                    case 0:
                        // 0 means the external storage is not available
                        Toast.makeText(context, context.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
                        // Falls through to the same callback, so the caller always gets a list,
                        // empty here.
                        callback.onResult((List<ImageFile>) bundle.get("result"));
                }
            }
        };
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<ImageFile> list = new ArrayList<>();
                StorageUtil storageUtil = StorageUtil.getInstance();
                String extDir = storageUtil.getExternalDir();
                // Both folders sit under the external directory in a folder named after the
                // app_name string.
                String videoDir = extDir + "/" + context.getString(R.string.app_name) + "/video/";
                String imageDir = extDir + "/" + context.getString(R.string.app_name) + "/image/";
                if (storageUtil.isExternalMounted()) {
                    collectFiles(videoDir, list);
                    collectFiles(imageDir, list);
                    // Sections are numbered in sorted order, so the first day seen gets 1. For
                    // example, days A, A, B give sections 1, 1, 2.
                    Collections.sort(list, new TimeDescComparator());
                    // Files sharing the same day get the same section number
                    Map<String, Integer> map = new HashMap<>();
                    int section = 1;
                    ListIterator<ImageFile> iterator = list.listIterator();
                    while (iterator.hasNext()) {
                        ImageFile imageFile = iterator.next();
                        String time = imageFile.getTime();
                        // The map is keyed by the day string, so a day that reappears later in the
                        // list reuses its first number.
                        if (!map.containsKey(time)) {
                            imageFile.setSection(section);
                            map.put(time, section++);
                        } else {
                            imageFile.setSection(map.get(time));
                        }
                    }
                    MessageUtil.sendResult(handler, 1, list);
                } else {
                    MessageUtil.sendResult(handler, 0, list);
                }
            }
        });
    }

    private void collectFiles(String path, List<ImageFile> list) {
        Log.d("SearchImageAndVideo", "folder path = " + path);
        File folder = new File(path);
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or not a directory, and that folder
        // then adds nothing.
        if (files == null) {
            return;
        }
        for (int i = files.length - 1; i >= 0; i--) {
            // Only the name ending is tested here. The type is chosen by the checks below.
            if (files[i].isFile() && (files[i].getName().endsWith("jpeg") || files[i].getName().endsWith("mp4"))) {
                String imagePath = files[i].getAbsolutePath();
                ImageFile imageFile = new ImageFile(null, null);
                imageFile.setPath(imagePath);
                Date date = CommonUtils.parseDate(files[i].getName(), "yyyyMMddHHmmssSSS");
                // Files whose names give no date are skipped.
                if (date == null) {
                    continue;
                }
                try {
                    // Only the day is kept, and that is the key the section grouping uses.
                    imageFile.setTime(CommonUtils.formatDate(date, "yyyy-MM-dd"));
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Type 0 marks an image and type 1 a video. A file that passes the name filter but
                // neither check is logged and left out.
                if (CommonUtils.isImageFile(imagePath)) {
                    imageFile.setType(0);
                    list.add(imageFile);
                } else if (CommonUtils.isVideoFile(imagePath)) {
                    imageFile.setType(1);
                    list.add(imageFile);
                } else {
                    Logger.error("error");
                }
            }
        }
    }
}
