/*
 * Keeps process-wide state for the app: a static application instance, a static list of open
 * activities that the base activity fills and empties, two device lookup maps, and one
 * PlayerClient. The instance built at class load is what getInstance returns until onCreate
 * replaces it with the one Android creates, so code that runs earlier sees an instance whose
 * onCreate never ran.
 */
package com.taltalia.eyehd.app;

import android.app.Activity;

import app.model.Device;
import shared.core.common.manager.AppContextManager;
import shared.support.app.BaseApplication;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.Player.Source.LogOut;
import com.taltalia.eyehd.utils.KeyStoreCrypto;
import com.taltalia.eyehd.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AndroidApplication extends BaseApplication {


    /**
     * Built eagerly so getInstance never returns null, even before onCreate has run.
     */
    private static AndroidApplication instance = new AndroidApplication();
    /**
     * Static, so every instance shares it; addActivity keeps each activity in it at most once.
     */
    private static List<Activity> activities = new ArrayList<>();
    private PlayerClient playerClient;
    public static Map<String, Device> devicesByAddress = new HashMap<>();
    public static Map<String, Device> devicesByName = new HashMap<>();
    public AndroidApplication() {
        new Timer(true);
    }

    public static AndroidApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity){
        if (!activities.contains(activity)){
            activities.add(activity);
        }
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public PlayerClient getPlayerClient() {
        // Double-checked creation under the class lock; onCreate already assigns the client, so
        // this branch only builds one on an instance whose onCreate has not run.
        if (playerClient == null) {
            synchronized (AndroidApplication.class) {
                if (playerClient == null) {
                    playerClient = new PlayerClient();
                }
            }
        }
        return playerClient;
    }

    @Override
    public void onCreate() {
        LogOut.isShow = true;
        // Assigned before anything else in onCreate so getInstance returns this object from here
        // on.
        instance = this;
        KeyStoreCrypto.init(this);

        Logger.info("total memory=" + (int) Runtime.getRuntime().maxMemory());
        playerClient = new PlayerClient();
        AppContextManager.getInstance().init(getApplicationContext());
        PlayerCore.decodeCpuNums = 4;
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.error("application onLowMemory");
    }
}
