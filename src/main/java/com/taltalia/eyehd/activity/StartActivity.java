package com.taltalia.eyehd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.common.AppState;

import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.utils.AppSettings;

/**
 * The launcher, and where AppStateChecker restarts a process that lost its state. With the app
 * lock on, it first asks for the lock's password; cancel or back closes the app. It then hands on
 * to the guide, which goes on to login once the guide has been seen. Opened from an alarm
 * notification (PushNotifier's launch intent, with the alarm's extras) while the main screen
 * runs, it brings MainActivity to the front instead, whose onNewIntent shows the alarm tab.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSettings.getInstance(this).isPassProtectEnabled()) {
            askPassword();
        } else {
            goOn();
        }
    }

    /** Asks for the app lock's password until it is right. */
    private void askPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.input_pwd).setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show, so that a wrong password keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = input.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(StartActivity.this, R.string.input_pwd, Toast.LENGTH_SHORT).show();
                } else if (!password.equals(AppSettings.getInstance(StartActivity.this).getPassProtectPassword())) {
                    Toast.makeText(StartActivity.this, R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    goOn();
                }
            }
        });
    }

    private void goOn() {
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
