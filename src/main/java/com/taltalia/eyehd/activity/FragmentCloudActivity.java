/*
 * Shows the ptz settings page with back and save buttons in the title bar and sets
 * AppState.ptzPageOpened on creation. Saving reads speed and delay from the static
 * MySeekbar.ptzSetting, writes both through AppSettings and confirms with a toast.
 */
package com.taltalia.eyehd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppState;

import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.widget.MySeekbar;
import com.spcprocloudhd.eyehd.R;

public class FragmentCloudActivity extends Activity implements View.OnClickListener {
	private ImageView iv_save, iv_back, iv_menu;
	private TextView tv_app_title_text;
	private int ptzSpeed, ptzDelay;

	private void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_save = (ImageView) findViewById(R.id.iv_save);
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		tv_app_title_text = (TextView) findViewById(R.id.tv_app_title_text);
		tv_app_title_text.setText(getString(R.string.real_preview_cloud));
		iv_back.setVisibility(View.VISIBLE);
		iv_save.setVisibility(View.VISIBLE);
		iv_menu.setVisibility(View.GONE);
	}

	private void bindListeners() {
		iv_back.setOnClickListener(this);
		iv_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_save:
			// The shared seek-bar setting can be null here; saving then stores the defaults, speed
			// 5 and delay 375.
			if (MySeekbar.ptzSetting != null) {
				ptzSpeed = MySeekbar.ptzSetting.getSpeed();
				ptzDelay = MySeekbar.ptzSetting.getDelay();
			} else {
				ptzSpeed = 5;
				ptzDelay = 375;
			}
			AppSettings.getInstance(this).setPtzSpeed(ptzSpeed);
			AppSettings.getInstance(this).setPtzDelay(ptzDelay);
			Toast.makeText(getApplicationContext(), getString(R.string.ptz_save),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cloud_step);
		initViews();
		bindListeners();
		// The flag is set only after the views and listeners are in place and is never cleared on
		// this page.
		AppState.ptzPageOpened = true;
	}
}
