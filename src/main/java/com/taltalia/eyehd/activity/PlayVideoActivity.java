/*
 * Plays a local MP4 file named by the intent's "path" extra through PlayerCore, and shows elapsed
 * and total time on two seek bar and label pairs: one for portrait and one in the title bar for
 * fullscreen landscape. onCreate starts playback and reads the total length in seconds. onStart
 * launches a StateThread on the shared executor, which posts message 0 to the handler every 500
 * ms. The handler reads the play time in milliseconds, updates labels and bars unless the user is
 * dragging, and finishes the activity at the last second. The flags isPlaying, isRunning and
 * seeking tie the buttons, the lifecycle methods, the seek bar callbacks and the poller together.
 */
package com.taltalia.eyehd.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.AppState;
import app.executor.ExecutorManager;

import com.Player.Core.PlayerCore;
import com.Player.Source.TMp4FileInfo;
import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.StorageUtil;
import com.spcprocloudhd.eyehd.R;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

	/**
	 * Resumes the player, swaps the button to the stop icon and hides the tap-to-play overlay. It
	 * is called from the pause button, from a tap on that overlay, and from onStart.
	 */
	public void play() {
		isPlaying = true;
		mPauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
		mPlayer.Resume();
		videoBg.setVisibility(View.GONE);
	}

	private PlayerCore mPlayer;
	
	private RelativeLayout mMainLayout;
	private ImageView playImage;
	private ImageView mPauseButton;
	private ImageView backButton;
	private ImageView mCaptureButton;
	private ImageView mVoiceButton;
	private ImageView videoBg;
	private SeekBar seekBar;
	
	private SeekBar seekBarInLanscape;
	
	private TextView statusText;
	private TextView totalText;
	
	private TextView statusTextInLanscape;
	private TextView totalTextInLanscape;
	
	/**
	 * currentTime holds milliseconds as reported by the player, while totalTime holds whole
	 * seconds. Every comparison between the two divides currentTime by 1000 first.
	 */
	int currentTime;
	int totalTime;
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * and handleMessage runs there. The StateThread only posts to it and never touches views
	 * itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(mPlayer == null){
					return;
				}
				currentTime = mPlayer.GetCurrentPlayTime_Int();
				statusText.setText(formatTime(currentTime/1000));
				statusTextInLanscape.setText(formatTime(currentTime/1000));
				// While the user drags, seeking is true, so the poll does not pull the thumb away
				// from the finger.
				if (currentTime > 0 && !seeking) {
					seekBar.setProgress(currentTime/1000);
					seekBarInLanscape.setProgress(currentTime/1000);
				}
				// Compares integer seconds. For example, totalTime 125 and currentTime 125400 ms
				// gives 125 == 125, so playback ends and the poller loop stops.
				if((currentTime/1000) == totalTime){
					isPlaying = false;
					finish();
					isRunning =false;
				}
				break;
			}
		}
	};
	
	/**
	 * onPause deliberately leaves this true after pausing, so that onStart knows to resume.
	 */
	private boolean isPlaying = false;
	/**
	 * Written on the UI thread and read by the StateThread loop on the executor thread.
	 */
	private boolean isRunning;
	private String sdcardPath;
	private Intent intent;
	private String filePath;
	private String titleString;
	private int videoHeight;
	private TMp4FileInfo mp4Info;
	private String videoPath;
	private String imagePath;
	
	boolean isLanscape = false;
	private boolean isControlPanelShow = true;
	private RelativeLayout topTitle;
	private LinearLayout footer;
	private LinearLayout seekbarOnLine;
	private LinearLayout seekbarInLanscape;

	private boolean isAudioEnalble = true;
	/**
	 * Set only by user drags in onProgressChanged, and consumed and cleared in
	 * onStopTrackingTouch, seekTo or seekBackward.
	 */
	private boolean seeking = false;
	private int seekTo = 0;
	@Override
	public void onClick(View v) {
		if (v == mCaptureButton) {
			String str = imagePath;
			// A snapshot is only requested while playing, or when the player reports state 6. The
			// toast text is the pic_saved string formatted with the image folder path.
			if (isPlaying || mPlayer.GetPlayerState() == 6) {
				mPlayer.SetSnapPicture(true);
				str = formatString(getString(R.string.pic_saved), new Object[] {str});
				showToast(str);
			}
		} else if (v == mPauseButton) {
			if (isPlaying) {
				pause();
			} else {
				play();
			}
		} else if (v == videoBg) {
			play();
		} else if (v == mVoiceButton) {
			toggleAudio();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrientation(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_play_video);
		intent = this.getIntent();
		if (intent != null) {
			filePath = intent.getStringExtra("path");
			titleString = intent.getStringExtra("titleString");
			videoHeight = intent.getIntExtra("height", 0);
		} else {
			finish();
			return;
		}
		// A zero height is rejected as well, because videoHeight becomes the portrait height of
		// the video view in setOrientation.
		if (filePath == null || videoHeight == 0) {
			finish();
			return;
		}
		// 拿到root view
		mMainLayout = (RelativeLayout) findViewById(R.id.rl_in_rl);
		mMainLayout.setOnTouchListener(this);
		topTitle = (RelativeLayout) findViewById(R.id.rl_title);
		footer = (LinearLayout) findViewById(R.id.bottom_layout);
		seekbarOnLine = (LinearLayout) findViewById(R.id.line_playlocalrecord_seekbar);
		seekbarInLanscape = (LinearLayout) findViewById(R.id.line_playlocalrecord_seekbar_in_title);
		// finder the widgets
		playImage = (ImageView) findViewById(R.id.iv_play);
		indicatorText = (TextView) findViewById(R.id.indicator);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		indicatorText.setText(titleString);
		// 注册控制按钮，后续用来改变图片状态
		mCaptureButton = (ImageView) findViewById(R.id.menu_capture);
		mPauseButton = (ImageView) findViewById(R.id.menu_pause);
		mVoiceButton = (ImageView) findViewById(R.id.menu_voice);


		// 设置按钮监听
		mCaptureButton.setOnClickListener(this);
		mPauseButton.setOnClickListener(this);
		mVoiceButton.setOnClickListener(this);
		
		// 添加backgroundview监听
		videoBg = (ImageView) findViewById(R.id.iv_video_bg);
		videoBg.setOnClickListener(this);
		
		//注册进度条进度改变事件
		seekBar = (SeekBar) findViewById(R.id.play_controller);
		seekBar.setOnSeekBarChangeListener(this);

		statusText = (TextView) findViewById(R.id.tv_status);
		totalText = (TextView) findViewById(R.id.tv_total);
		
		seekBarInLanscape = (SeekBar) findViewById(R.id.play_controller_in_title);
		seekBarInLanscape.setOnSeekBarChangeListener(this);
		statusTextInLanscape = (TextView) findViewById(R.id.tv_status_in_title);
		totalTextInLanscape = (TextView) findViewById(R.id.tv_total_in_title);
		
		mPlayer = new PlayerCore(this, 100);

		// 判断SD卡是否挂载，存下路径
		if(StorageUtil.getInstance().isExternalMounted()) {
			sdcardPath = StorageUtil.getInstance().getExternalDir();
			Logger.info("sdcardPath="+sdcardPath);
			videoPath = sdcardPath + "/" + getString(R.string.app_name) + "/video/";
			imagePath = sdcardPath + "/" + getString(R.string.app_name) + "/image/";
			FileUtil.makeDirs(imagePath);
			FileUtil.makeDirs(videoPath);
			AppSettings.getInstance(this).setVideoPath(videoPath);
			AppSettings.getInstance(this).setImagePath(imagePath);
		} else {
			showToast(getString(R.string.no_sdcard));
		}
		mPlayer.SetAlbumPath(imagePath);
		mPlayer.SetVideoPath(videoPath);
		mPlayer.InitParam(filePath, 0, playImage);
		mPlayer.Play();
		isPlaying = true;
		
		// mp4Info.totaltime is in milliseconds and is reduced to seconds, so 125000 becomes 125,
		// the bars get max 125 and the label shows "00:02:05". If no info comes back, totalTime
		// stays 0.
		mp4Info = mPlayer.GetMp4FileInfo(filePath);
		if(mp4Info != null){
			totalTime = mp4Info.totaltime;
			totalTime = totalTime/1000;
		}
		
		totalText.setText(formatTime(totalTime));
		seekBar.setMax(totalTime);
		
		totalTextInLanscape.setText(formatTime(totalTime));
		seekBarInLanscape.setMax(totalTime);
	}

	/**
	 * Each pass sleeps 500 ms, then posts message 0. The state in arg1 and the fps/kbps bundle
	 * (bit rate divided by 8) are attached, but case 0 only reads the player's current time.
	 */
	class StateThread implements Runnable {
		@Override
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message message = Message.obtain();
				message.what = 0;
				if(mPlayer == null){
					continue;
				}
				message.arg1 = mPlayer.PlayCoreGetCameraPlayerState();
				Bundle bundle = new Bundle();
				bundle.putInt("fps", mPlayer.GetPlayFrameRate());
				bundle.putInt("kbps", mPlayer.GetFrameBitRate() / 8);
				message.setData(bundle);
				handler.sendMessage(message);
			}
			Logger.error("stateThread stop");
		}

	}

	/**
	 * When finishing, it stops the poller, stops and releases the player, and clears every pending
	 * handler message and runnable, including the delayed panel hide. Otherwise it only pauses and
	 * restores isPlaying, so onStart resumes playback.
	 */
	@Override
	protected void onPause() {
		Logger.error("play local video activity onPause isFinishing="+isFinishing());
		super.onPause();
		if (isFinishing()) {
			isRunning = false;
			if (mPlayer != null) {
				mPlayer.Stop();
				mPlayer.Realse();
			}
			handler.removeCallbacksAndMessages(null);
		} else {
			// 暂停播放
			if (isPlaying) {
				pause();
				isPlaying = true;
			}

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Calls to setProgress from the handler arrive with fromUser false, so only real drags arm
		// a seek.
		if (fromUser) {
			this.seekTo = progress;
			seeking = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setOrientation(getResources().getConfiguration().orientation);
	}

	/**
	 * On the first start isPlaying is already true from onCreate, so play() calls Resume right
	 * after Play.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The poller runs until the activity finishes, so a return from the background starts none.
		if (!isRunning) {
			isRunning = true;
			ExecutorManager.getInstance().getExecutor().execute(new StateThread());
		}
		if (isPlaying) {
			play();
		}
	}

	/**
	 * Pads one digit to two. Two digits pass unchanged, and three or more digits give an empty
	 * string, so 100 hours prints as ":mm:ss".
	 */
	public String formatTwoDigits(int segment) {
		String digits = String.valueOf(segment);
		switch (digits.length()) {
		case 1:
			return "0" + digits;
		case 2:
			return digits;
		default:
			return "";
		}
	}

	/**
	 * Portrait leaves fullscreen, shows the bottom seek bar, and sizes the video to screen width
	 * by videoHeight, centered, with the bar above bottom_layout. Landscape goes fullscreen,
	 * stretches the video with FIT_XY, shows the title seek bar below rl_title2, and schedules the
	 * panel to hide.
	 */
	public void setOrientation(int orientation) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams seekbarParamsLanscape = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getApplicationContext(), 20.0F));

		Logger.info("setOrientation" + orientation);
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			Logger.info("ORIENTATION_PORTRAIT");
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isLanscape = false;
			
			//显示没有在title上的seekbar
			seekbarOnLine.setVisibility(View.VISIBLE);
			//禁用title上的seekbar
			seekbarInLanscape.setVisibility(View.GONE);
			
			//竖屏时一定是可见的，不管刚才是否是隐藏的，切换回来后显示底部信息
			if(isControlPanelShow == false) {
				topTitle.setVisibility(View.VISIBLE);
				footer.setVisibility(View.VISIBLE);
				seekbarOnLine.setVisibility(View.VISIBLE);
			}
			
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.height = videoHeight;
			layoutParams.width = AppState.screenWidth;
			seekbarParamsLanscape.bottomMargin = DensityUtils.dpToPx(getApplicationContext(), 0.0F);
			seekbarParamsLanscape.addRule(RelativeLayout.ABOVE,
					R.id.bottom_layout);

			playImage.setLayoutParams(layoutParams);
			playImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			seekbarOnLine.setLayoutParams(seekbarParamsLanscape);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Logger.info("ORIENTATION_LANDSCAPE");
			// 设置全屏
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			isLanscape = true;
			playImage.setLayoutParams(layoutParams);
			playImage.setScaleType(ImageView.ScaleType.FIT_XY);
			//禁用该seekbar
			seekbarOnLine.setVisibility(View.GONE);
			//启用title上的seekbar
			seekbarInLanscape.setVisibility(View.VISIBLE);
			
			//根据title高度开启隐藏时候的layout
			seekbarParamsLanscape.addRule(RelativeLayout.BELOW, R.id.rl_title2);
			layoutParams.addRule(RelativeLayout.ABOVE,
					R.id.line_playlocalrecord_seekbar);
			
			//2s后隐藏面板
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(isControlPanelShow == true && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						toggleControls();
					}
				}
			}, 2000);
			seekbarInLanscape.setLayoutParams(seekbarParamsLanscape);
			break;
		}
	}

	/**
	 * Clamps a forward target to totalTime, so dragging past the end seeks to the last second. It
	 * passes mode 1 to SeekFilePos, where seekBackward passes 0.
	 */
	public void seekTo(int seconds) {
		int position = seconds;
		if (position > totalTime) {
			position = totalTime;
		}
		Logger.info("seek=" + seconds);
		mPlayer.SeekFilePos(position, 1);
		seeking = false;
		seekTo = 0;
	}

	/**
	 * The portrait seek bar is always hidden here, because toggling happens only in landscape,
	 * through onTouch or the delayed runnable.
	 */
	public void toggleControls() {
		isControlPanelShow = !isControlPanelShow;
		int visibleState;
		if (isControlPanelShow) {
			visibleState = View.VISIBLE;
		} else {
			visibleState = View.GONE;
		}
		topTitle.setVisibility(visibleState);
		footer.setVisibility(visibleState);
		seekbarOnLine.setVisibility(View.GONE);
		seekbarInLanscape.setVisibility(visibleState);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Both DOWN and CANCEL toggle the panel. Returning false leaves the event unconsumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_CANCEL:
			if (isLanscape) {
				toggleControls();
			}
			break;
		}
		return false;
	}




	private TextView indicatorText;


	/**
	 * Audio starts enabled, so the first tap closes it and shows the closed-sound icon.
	 */
	public void toggleAudio() {
		if (isAudioEnalble) {
			isAudioEnalble = false;
			mPlayer.CloseAudio();
			mVoiceButton.setImageResource(R.drawable.selector_btn_close_sound);
		} else {
			isAudioEnalble = true;
			mPlayer.OpenAudio();
			mVoiceButton.setImageResource(R.drawable.selector_btn_open_sound);
		}
	}

	public void pause() {
		isPlaying = false;
		mPlayer.Pause();
		mPauseButton.setImageResource(R.drawable.selector_playback_btn_play);
		videoBg.setVisibility(View.VISIBLE);
	}
	
	//格式化时间
	public String formatTime(long totalSeconds) {
		int minutes = (int) (totalSeconds / 60 % 60);
		int seconds = (int) (totalSeconds % 60);
		int hour = (int) (totalSeconds / 3600);
		return (formatTwoDigits(hour) + ":"
				+ formatTwoDigits(minutes) + ":" + formatTwoDigits(seconds));
	}

	/**
	 * Clamps a negative target to 0 and then clears the pending seek state.
	 */
	public void seekBackward(int seconds) {
		int position = seconds;
		if (position < 0) {
			position = 0;
		}
		mPlayer.SeekFilePos(position, 0);
		Logger.info("seek=" + seconds);
		seeking = false;
		seekTo = 0;

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Compares the target with the current whole second. For example, at 40500 ms (second 40), a
	 * drop at 30 seeks backward, a drop at 60 seeks forward, and a drop at 40 only clears the
	 * flag.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seeking) {
			if (seekTo < (currentTime / 1000)) {
				seekBackward(seekTo);
			} else if (seekTo > (currentTime / 1000)) {
				seekTo(seekTo);
			} else {
				seeking = false;
			}
		}
		
	}
}
