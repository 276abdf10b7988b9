package com.taltalia.eyehd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.common.AppState;

/**
 * The launcher, and where AppStateChecker restarts a process that lost its state. It hands on to
 * the guide, which goes on to login once the guide has been seen. Opened from an alarm
 * notification (PushNotifier's launch intent, with the alarm's extras) while the main screen
 * runs, it brings MainActivity to the front instead, whose onNewIntent shows the alarm tab.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next;
        if (AppState.appRunning && getIntent().hasExtra("AlarmEvent")) {
            next = new Intent(this, MainActivity.class).putExtras(getIntent());
        } else {
            next = new Intent(this, HelloActivity.class);
        }
        startActivity(next);
        finish();
    }
}
