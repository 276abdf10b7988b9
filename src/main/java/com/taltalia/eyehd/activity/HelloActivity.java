/*
 * Decides at launch whether to show a three-page guide or go straight to LoginActivity. The guide
 * is skipped when AppSettings records it as shown and AppState.guideFromApp is false. Otherwise
 * pre-inflated page views feed a ViewPager, and each page change moves the indicator and shows the
 * matching entry of the guide_test string array. The start button either just closes the guide
 * when it was opened from within the app, or opens login and records the guide as shown.
 */
package com.taltalia.eyehd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.common.AppState;

import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.widget.ButtonStart;
import com.taltalia.eyehd.widget.ViewPagerIndicatorView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

public class HelloActivity extends BaseActivity {

	private ViewPager viewPager;
	private ViewPagerIndicatorView indicator;
	private ButtonStart startButton;
	private TextView guideText;

	ArrayList<View> pageViews = new ArrayList<View>();

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hello);

		if(AppSettings.getInstance(this).isGuideShown() && !AppState.guideFromApp) {
			startActivity(new Intent(this,LoginActivity.class));
			finish();
		} else {
			LayoutInflater inflater = getInflater();
			pageViews.add(inflater.inflate(R.layout.fragment_guide1, null));
			pageViews.add(inflater.inflate(R.layout.fragment_guide2, null));
			pageViews.add(inflater.inflate(R.layout.fragment_guide3, null));
			GuidePagerAdapter pagerAdapter = new GuidePagerAdapter();

			viewPager = (ViewPager) findViewById(R.id.view_pager);
			indicator = (ViewPagerIndicatorView) findViewById(R.id.viewPagerIndicatorView1);
			viewPager.setAdapter(pagerAdapter);

			guideText = (TextView)findViewById(R.id.view_pager_text);
			// guide_test is indexed by page position here and in onPageSelected, so it needs at
			// least as many entries as pageViews, which is three.
			String[] guideTexts = getResources().getStringArray(R.array.guide_test);
			guideText.setText(guideTexts[0]);

			startButton = (ButtonStart) findViewById(R.id.ButtonStart);
			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(AppState.guideFromApp){
						finish();
					}else{
						Intent intent = new Intent(HelloActivity.this,LoginActivity.class);
						startActivity(intent);
						// The shown flag is set only on this path, so leaving by the back key, or
						// from a guide opened within the app, never marks it as shown.
						AppSettings.getInstance(HelloActivity.this).setGuideShown(true);
						finish();
					}
				}
			});

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					super.onPageSelected(position);
					indicator.setSelectedIndex(position);
					indicator.invalidate();
					String[] guideTexts = getResources().getStringArray(R.array.guide_test);
					guideText.setText(guideTexts[position]);
				}
			});
		}
	}

	/**
	 * Serves the three views built in onCreate. instantiateItem adds the stored view and returns
	 * the view itself as its key, which is why isViewFromObject compares by identity, and
	 * destroyItem removes that same view.
	 */
	class GuidePagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View v, int position, Object object) {
			((ViewPager)v).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager)v).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
