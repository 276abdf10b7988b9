package com.taltalia.eyehd.app;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import app.common.AppState;

import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;

/**
 * Base fragment activity that adds each instance to the application's activity list in onCreate
 * and removes it in finish or onDestroy. It also copies the screen size into its own static fields
 * and into AppState. onSaveInstanceState stores the selected right-menu index, and onCreate reads
 * it back when the activity is recreated.
 */
public class AndroidBaseActivity_SFA extends FragmentActivity{

    public static int screenWidth;
    public static int screenHeight;

    /**
     * 初始化屏幕的尺寸
     */
    public void initScreenSize() {
        Point screenSize = CommonUtils.getScreenSize(this);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        // For a 1080x1920 screen the min size is 1080, the max size is 1920, and screenSize is
        // also 1920, so these values do not depend on orientation.
        AppState.screenMinSize = (screenHeight < screenWidth ? screenHeight : screenWidth);
        AppState.screenMaxSize = (screenHeight < screenWidth ? screenWidth : screenHeight);
        AppState.screenWidth = AppState.x = screenWidth;
        AppState.screenHeight = AppState.y = screenHeight;
        AppState.screenSize = AppState.screenMaxSize;
    }


    @Override
    public void finish() {
        // Returns false when the activity was already removed, for example by an earlier
        // onDestroy; the result is only logged.
        boolean removed = AndroidApplication.getInstance().getActivities().remove(this);
        Logger.info("remove success" + removed);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initScreenSize, so the activity is in the list even if reading the
        // screen size fails.
        AndroidApplication.getInstance().addActivity(this);
        initScreenSize();
        // Only rightMenuSelected is read back; width and height come from initScreenSize, not from
        // the bundle.
        if (savedInstanceState != null) {
            AppState.rightMenuSelected = savedInstanceState.getInt("rightMenuSelected", 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An activity recreated without finish() is destroyed all the same.
        AndroidApplication.getInstance().getActivities().remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls finish, which removes this activity from the list; the method returns false
        // for every key, including Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.info("size =" + AndroidApplication.getInstance().getActivities().size());
            this.finish();
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // super is not called, so the bundle holds only these three values.
        outState.putInt("screenWidth", screenWidth);
        outState.putInt("screenHeight", screenHeight);
        outState.putInt("rightMenuSelected", AppState.rightMenuSelected);
        // Recomputes min and max from the current static sizes, giving the same result as
        // initScreenSize.
        AppState.screenMinSize = (screenHeight < screenWidth ? screenHeight : screenWidth);
        AppState.screenMaxSize = (screenHeight < screenWidth ? screenWidth : screenHeight);
    }
}
