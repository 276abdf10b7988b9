package com.taltalia.eyehd.utils;

import android.content.Context;

import com.spcprocloudhd.eyehd.R;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import shared.core.common.manager.AppContextManager;

/**
 * Keeps the log of this process (the SDK logs into it once LogOut.isShow is set) in
 * &lt;external&gt;/&lt;app_name&gt;/log/sdk_&lt;time&gt;.txt for as long as the process runs. Runs
 * once per process on a worker thread.
 */
public class SdkLogTask implements Runnable {

    @Override
    public void run() {
        String root = StorageUtil.getInstance().getExternalDir();
        if (root == null) {
            return;
        }
        Context context = AppContextManager.getInstance().getContext();
        String dir = root + "/" + context.getString(R.string.app_name) + "/log/";
        FileUtil.makeDirs(dir);
        String name = "sdk_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".txt";
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            FileWriter writer = new FileWriter(dir + name, true);
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line + "\n");
                    writer.flush();
                }
            } finally {
                writer.close();
                reader.close();
            }
        } catch (IOException e) {
            Logger.error("sdk log not written: " + e.getMessage());
        }
    }
}
