/*
 * Manages a paged grid of video play windows, each backed by a player core that is looked up by a
 * window index. Per-window state is kept in sparse maps: voice flags, recorder cores and
 * record-icon flags. Swapping two windows moves that state between their indexes. Cores to be
 * stopped are queued and drained on the shared executor by a loop that ends once the queue is
 * empty, and the next queueStop call starts it again. Record icons are added to or removed from
 * each cell's layout, and the changed cell is stored back in cellStore. Orientation changes swap
 * the stored screen dimensions before the subclass relays out, and static helpers read bit flags
 * from the player client's custom function call.
 */
package com.taltalia.eyehd.fragment;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.PlayAdapter;
import app.common.AppState;
import app.client.core.common.LightMode;
import app.handler.MessageHandler;
import app.listener.QueryCallback;
import app.listener.callback.LightController;
import app.executor.ExecutorManager;
import app.model.CellStore;
import app.model.Device;
import app.model.PageController;
import app.model.WindowPosition;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.qing.mvpart.util.DialogUtils;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.widget.CircleFlowIndicator;
import com.taltalia.eyehd.widget.PTZView;
import com.taltalia.eyehd.widget.photoview.PhotoViewAttacher;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Subclasses supply the landscape relayout and the add-button action; everything else in the
 * grid's play control is shared here.
 */
public abstract class BaseWindowFragment extends BaseFrg implements CellStore.Listener {
	AndroidApplication app = AndroidApplication.getInstance();
	final PlayerClient playerClient = app.getPlayerClient();
	/**
	 * Static, so one map is shared by every instance of every subclass, unlike the per-instance
	 * recordIconFlags below.
	 */
	public static SparseBooleanArray recordIconFlagsGlobal = new SparseBooleanArray();
	protected String sdcardPath, imageDir, videoDir, dataPath;

	protected View rootView;
	protected ViewGroup container;
	protected ViewGroup gridContainer;
	protected PagedDragDropGrid grid;
	protected PlayAdapter gridAdapter;
	protected PageController pageController;
	protected CircleFlowIndicator indicator;
	protected LightController playControls;
	protected LightController secondaryPlayControls;
	protected PlayerCore currentCore;
	protected ExecutorService executor;

	protected LinkedHashMap<Integer, String> windowLabels = new LinkedHashMap<Integer, String>();
	protected int windowIndex = 0;
	protected int currentPage = 0;
	protected int previousPage = 0;
	/**
	 * Keyed by the same window index that voiceOnFlags and recorderCores use, so a key in one map
	 * refers to the same window in all three.
	 */
	protected LinkedHashMap<Integer, PlayerCore> playerCores = new LinkedHashMap<Integer, PlayerCore>();
	protected CellStore cellStore = new CellStore();
	protected boolean needsResume = false;
	/**
	 * Holds the core that is recording in each window. addRecordStatus adds the entry, and a stop
	 * of recording or of the core removes it.
	 */
	protected SparseArray<PlayerCore> recorderCores = new SparseArray<PlayerCore>();
	protected SparseIntArray scaleModes = new SparseIntArray();

	public enum WindowMode {
		PTZ, DigitalZoom, Other
	}

	protected WindowMode mode = WindowMode.Other;
	/**
	 * Field initialisers run in order and scaleModes is still empty here, so this always starts at
	 * 0.
	 */
	protected int scaleMode = scaleModes.get(0, 0);
	protected TextView speedText;
	protected boolean speedVisible = true;
	protected LinkedBlockingQueue<PlayerCore> stopQueue = new LinkedBlockingQueue<PlayerCore>();
	/**
	 * stopRequestCount rises on every queueStop call, including skipped pausing players.
	 * stoppedCount rises only when the drain loop handles a core.
	 */
	protected int stopRequestCount, stoppedCount;
	protected boolean stopping = false;
	protected int selectedWindow = 0;
	protected SparseBooleanArray recordIconFlags = new SparseBooleanArray();
	protected boolean storagePermissionDenied = false;
	protected PTZView ptzView;
	protected PhotoViewAttacher zoomView;
	protected SparseBooleanArray voiceOnFlags = new SparseBooleanArray();
	protected List<String> pendingDevIds = new ArrayList<String>();
	protected MainActivity activity;

	/*
	 * 在后台线程中逐个停止排队的播放器核心
	 */
	public class StopLoopTask implements Runnable {
		@Override
		public void run() {
			stopPendingCores();
		}
	}

	/**
	 * Drains stopQueue on an executor thread. take() is called only after size() shows an entry,
	 * so it does not wait.
	 */
	private void stopPendingCores() {
		AppState.stopLoopActive = true;
		// This loop polls and does not block; it ends once the queue is empty, and queueStop
		// starts a new one for the next core.
		while (AppState.stopLoopActive) {
			if (stopQueue.size() > 0) {
				try {
					final PlayerCore core = stopQueue.take();
					if (core == null) {
						break;
					}
					// Recording is switched off before the core is stopped, so the recorder entry
					// is removed as well.
					if (core.GetIsSnapVideo()) {
						core.SetSnapVideo(false);
						// The recorder map is the UI thread's: its entry for the core is dropped there.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								int index = recorderCores.indexOfValue(core);
								if (index >= 0) {
									recorderCores.removeAt(index);
								}
							}
						});
					}
					// A core in any state other than 1 is stopped, unless it already is, and
					// counted. A core reporting 1 goes back to the tail, and the loop waits 50 ms,
					// so it keeps cycling until that core leaves state 1.
					if (core.PlayCoreGetCameraPlayerState() != 1) {
						if (!core.isStop) {
							core.Stop();
						}
						stoppedCount++;
					} else {
						stopQueue.put(core);
						// Give the player a chance to transition to stopped.
						Thread.sleep(50);
					}
					Logger.debug("pcNeedStopList.size=" + stopQueue.size());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Ends the loop. queueStop reads this flag to decide whether a new StopLoopTask is
				// needed.
				AppState.stopLoopActive = false;
			}
		}
	}

	/*
	 * 窗口交换操作的实现 用于在两个播放窗口之间交换所有相关数据： - 录像核心对象(recorderCores) - 语音状态(voiceOnFlags) 窗口交换时确保状态一致性
	 */
	protected void swapWindows(int windowA, int windowB) {
		// Example: a recorder at window 2 and none at window 5 means 5 gets the core and the entry
		// for 2 is removed. With no recorder at either, both removes do nothing.
		if (recorderCores.size() > 0) {
			PlayerCore coreA = recorderCores.get(windowA);
			PlayerCore coreB = recorderCores.get(windowB);
			// Swap recorder cores stored in the sparse array.
			if (coreB != null) {
				recorderCores.put(windowA, coreB);
			} else {
				recorderCores.remove(windowA);
			}
			if (coreA != null) {
				recorderCores.put(windowB, coreA);
			} else {
				recorderCores.remove(windowB);
			}
		}
		// Voice flags are written for both windows, so a missing entry becomes an explicit false
		// after the swap.
		final boolean voiceOnA = voiceOnFlags.get(windowA, false);
		final boolean voiceOnB = voiceOnFlags.get(windowB, false);
		voiceOnFlags.put(windowA, voiceOnB);
		voiceOnFlags.put(windowB, voiceOnA);
	}

	/*
	 * 查询设备实际通道数，与本地记录不一致时同步到服务器；同步失败时移出待检查列表
	 */
	public void updateDeviceChannels(final Device device) {
		// Queries the device synchronously through playerClient, so this blocks the calling
		// thread. A linktype other than 0 or 1 leaves the count at 0, and nothing is sent.
		int actualChannels = 0;
		// linktype 0 queries by serial number, linktype 1 by address and port.
		int linktype = device.linktype;
		if (linktype == 0) {
			actualChannels = playerClient.CameraGetDevChNum(device.serial, device.username, device.pwd);
		} else if (linktype == 1) {
			actualChannels = playerClient.CameraGetDevChNum(1009, device.address, device.port, device.username, device.pwd);
		}
		// The parent device must be in devicesByAddress; recheckChannels checks this before
		// calling.
		final String serverChannels = "" + AndroidApplication.devicesByAddress.get(device.getParentDevId()).getChannels();
		// A count of 0 or less from the query, or a count equal to the stored one, sends nothing,
		// and the id stays in pendingDevIds.
		if (actualChannels > 0 && actualChannels != Integer.parseInt(serverChannels)) {
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one.
			ClientCore.getInstance().modifyDevNum(String.valueOf(device.getPlaynode().node.dwParentNodeId), device.getParentDevId(), actualChannels, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ResponseCommon response = (ResponseCommon) msg.obj;
					if (response != null && response.h != null) {
						// On a non-200 code or a missing response, the id leaves pendingDevIds, so
						// recheckChannels can try this device again. On success it stays and is
						// not checked again.
						if (response.h.e != 200) {
							pendingDevIds.remove(device.getParentDevId());
						}
					} else {
						pendingDevIds.remove(device.getParentDevId());
					}
					super.handleMessage(msg);
				}
			});
		}
	}

	protected void stopCore(PlayerCore player) {
		if (player != null) {
			// 检查核心是否已经停止，避免重复操作
			if (!player.isStop) { 
				player.Stop();
			}
		}
	}

	protected void stopCoreAsync(final PlayerCore core) {
		// isStop is checked both here and in stopCore, because the core may stop during the 10 ms
		// delay before the task runs.
		if (core != null && !core.isStop) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(10);
					stopCore(core);
				}
			});
		}
	}

	/*
	 * 在窗口的 RelativeLayout(rl) 中添加设备录像图标(iv_dev_record)，已存在时不重复添加
	 */
	public void addDevRecordIcon(int position) {
		// 获取图标父布局
		RelativeLayout container = (RelativeLayout) ((RelativeLayout) grid.getPageView(position)).findViewById(R.id.rl);
		// The lookup by id keeps repeated calls from stacking icons. The 30 dp left margin places
		// this icon beside record_icon, which sits at 4 dp.
		ImageView recordIcon = (ImageView) container.findViewById(R.id.iv_dev_record);
		if (recordIcon == null) {
			recordIcon = new ImageView(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int left = DensityUtils.dpToPx(getActivity(), 30);
			int top = DensityUtils.dpToPx(getActivity(), 5);
			params.topMargin = top;
			params.leftMargin = left;
			recordIcon.setLayoutParams(params);
			recordIcon.setImageResource(R.drawable.icon_dev_record_all);
			recordIcon.setId(R.id.iv_dev_record);
			container.addView(recordIcon);
			// The changed cell layout is stored back in cellStore under its position.
			cellStore.getCellViews().put(position, container);
		}
	}

	/*
	 * 在窗口中添加录像状态图标(record_icon)，已存在时不重复添加
	 */
	public void addRecordIcon(int position) {
		// 获取图标父布局
		RelativeLayout container = (RelativeLayout) ((RelativeLayout) grid.getPageView(position)).findViewById(R.id.rl);
		ImageView recordIcon = (ImageView) container.findViewById(R.id.record_icon);
		if (recordIcon == null) {
			recordIcon = new ImageView(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int left = DensityUtils.dpToPx(getActivity(), 4);
			int top = DensityUtils.dpToPx(getActivity(), 5);
			params.topMargin = top;
			params.leftMargin = left;
			recordIcon.setLayoutParams(params);
			recordIcon.setImageResource(R.drawable.live_icon_record);
			recordIcon.setId(R.id.record_icon);
			container.addView(recordIcon);
			cellStore.getCellViews().put(position, container);
		}
	}

	public void swapScreenDimensions() {
		// Swap width and height without a temporary variable.
		AppState.screenWidth += AppState.screenHeight;
		AppState.screenHeight = AppState.screenWidth - AppState.screenHeight;
		AppState.screenWidth -= AppState.screenHeight;
	}

	/**
	 * With no light controller set, nothing is updated. Otherwise the controls follow the current
	 * core's voice, PPT and recording flags when it is in state 2 or pausing. Any other state
	 * resets every control and turns the smart light off.
	 */
	public void updateCoreState(int position) {
		if (playControls == null) {
			return;
		}
		if (currentCore != null && (currentCore.PlayCoreGetCameraPlayerState() == 2 || currentCore.IsPausing)) {
			if (!currentCore.GetIsVoicePause()) {
				playControls.setVoiceState(true);
				// needsResume is consumed once, so audio is reopened a single time for a window
				// whose voice flag is set.
				if (voiceOnFlags.get(position, false) && needsResume) {
					resumeAudio(currentCore);
					needsResume = false;
				}
			} else {
				playControls.setVoiceState(false);
			}
			if (!currentCore.GetIsPPT()) {
				playControls.setPptActive(false);
			} else {
				// While PPT is active, open audio is paused and the window's voice flag is
				// cleared. The index comes from the windowIndex field, not from position.
				if (!currentCore.GetIsVoicePause()) {
					pauseAudio(currentCore);
					playControls.setVoiceState(false);
					voiceOnFlags.put(computeWindowIndex(windowIndex, false), false);
				}
				playControls.setPptActive(true);
			}
			// A core that is no longer recording loses its record icon and recorder entry here,
			// which keeps recorderCores matched to the cores' flags.
			if (!currentCore.GetIsSnapVideo()) {
				removeRecordIcon(computeWindowIndex(windowIndex, false));
				if (recorderCores.get(computeWindowIndex(windowIndex, false)) != null) {
					recorderCores.remove(computeWindowIndex(windowIndex, false));
				}
				playControls.setRecordingState(false);
			} else {
				playControls.setRecordingState(true);
			}
		} else {
			playControls.setVoiceState(false);
			playControls.setPptActive(false);
			playControls.setRecordingState(false);
			playControls.onLightModeChanged(LightMode.SMARTLIGHT_OFF, false);
		}
	}

	public int getWindowIndex(int position) {
		return computeWindowIndex(position, false);
	}

	public void pauseOtherCores(int currentWindowIndex) {
		// Only the window equal to currentWindowIndex may keep audio, and only if its voice flag
		// is set. Every other core in state 2 or pausing is muted.
		for (Integer key : playerCores.keySet()) {
			PlayerCore core = playerCores.get(key);
			if (core == null) {
				continue;
			}
			if (core.PlayCoreGetCameraPlayerState() == 2 || core.IsPausing) {
				boolean shouldBeActive = voiceOnFlags.get(key, false);
				if (key == currentWindowIndex) {
					if (shouldBeActive) {
						if (core.GetIsVoicePause()) {
							resumeAudio(core);
						}
					} else {
						if (!core.GetIsVoicePause()) {
							pauseAudio(core);
						}
					}
				} else {
					if (!core.GetIsVoicePause()) {
						pauseAudio(core);
					}
				}
			}
		}
	}

	public boolean isPlaying() {
		return currentCore != null && currentCore.PlayCoreGetCameraPlayerState() == 2;
	}

	public boolean isDigitalZoom() {
		return mode == WindowMode.DigitalZoom;
	}

	/*
	 * 指定窗口正在录像时停止录像并移除录像图标
	 */
	public void stopRecordingIfNeeded(int windowIndex) {
		// 通过窗口索引获取对应的播放器核心实例
		PlayerCore core = playerCores.get(windowIndex);
		if (core == null || !core.GetIsSnapVideo()) {
			return;
		}
		// The icon is removed as soon as the core reports recording. The recording flag is cleared
		// only when a recorder entry exists.
		removeRecordIcon(windowIndex);
		PlayerCore recorder = recorderCores.get(windowIndex);
		if (recorder == null) {
			return;
		}
		core.SetSnapVideo(false);
		recorderCores.remove(windowIndex);
	}

	public void toggleRecording() {
		if (currentCore == null) {
			return;
		}
		// Recording can be toggled only in state 2 or while pausing.
		if (2 != currentCore.PlayCoreGetCameraPlayerState() && !currentCore.IsPausing) {
			return;
		}
		// A missing permission is only recorded here. The recording toggle below still runs
		// through DialogUtils.
		boolean hasPermission = com.yanzhenjie.permission.AndPermission.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!hasPermission) {
			storagePermissionDenied = true;
		}
		DialogUtils.confirm(getActivity(), new DialogUtils.ConfirmCallback(getActivity()) {
			@Override
			public void onConfirm() {
				// currentCore and windowIndex are read when the dialog is confirmed, not when it
				// was opened.
				if (!currentCore.GetIsSnapVideo()) {
					currentCore.SetSnapVideo(true); // start recording
					currentCore.SetVideorecordtime(1200, true);
					// absolute is false, so the icon goes to the page-offset index built from the
					// windowIndex field.
					addRecordStatus(windowIndex, false);
					if (currentCore.GetIsVoicePause()) {
						// When voice is paused, the media stream call runs on the executor, off
						// the UI thread.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								currentCore.PlayCtrlMediaStream(1, 1);
							}
						});
					}
				} else {
					currentCore.SetSnapVideo(false); // stop recording
					removeRecordStatus(windowIndex, false);
					showToast(formatString(getString(R.string.end_record), videoDir));
					if (currentCore.GetIsVoicePause()) {
						executor.execute(new Runnable() {
							@Override
							public void run() {
								currentCore.PlayCtrlMediaStream(0, 1);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onOrientationChanged(newConfig.orientation);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on resume as well as on configuration change, so the screen dimensions and
		// fullscreen flag match the orientation the fragment returns to.
		onOrientationChanged(getResources().getConfiguration().orientation);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without mounted external storage, only a toast is shown, and the path fields stay null.
		if (StorageUtil.getInstance().isExternalMounted()) {
			this.sdcardPath = StorageUtil.getInstance().getExternalDir();
			Logger.info("sdcardPath=" + sdcardPath);
			videoDir = sdcardPath + "/" + getString(R.string.app_name) + "/video/";
			imageDir = sdcardPath + "/" + getString(R.string.app_name) + "/image/";
			FileUtil.makeDirs(imageDir);
			FileUtil.makeDirs(videoDir);
			AppSettings.getInstance(getActivity()).setVideoPath(videoDir);
			AppSettings.getInstance(getActivity()).setImagePath(imageDir);
		} else {
			showToast(getString(R.string.no_sdcard));
		}
		ptzView = new PTZView(getActivity());
		speedText = (TextView) view.findViewById(R.id.tv_speed);
		// executor is assigned here, so queueStop, stopCoreAsync, pauseAudio and resumeAudio need
		// this to have run first.
		executor = ExecutorManager.getInstance().getExecutor();
		// With an empty queue, this first loop sets the flag, finds no entries and clears the flag
		// again.
		executor.execute(new StopLoopTask());
		cellStore.setListener(this);
		activity = (MainActivity) getActivity();
	}

	public void onOrientationChanged(int orientation) {
		// The labels are cleared on every orientation change. An orientation other than portrait
		// or landscape leaves textColor at 0, and no swap or relayout happens.
		windowLabels.clear();
		int textColor = 0;
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// screenWidth holds the side that runs across the screen in this orientation.
				if (AppState.screenWidth > AppState.screenHeight) {
					swapScreenDimensions();
				}
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				onLandscapeChanged(false);
				// Use black for readability in portrait mode.
				textColor = Color.BLACK;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// In landscape, screenWidth is made the larger side. For example, 1080 by 1920 is
				// swapped to 1920 by 1080.
				if (AppState.screenWidth < AppState.screenHeight) {
					swapScreenDimensions();
				}

				textColor = Color.WHITE;
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				onLandscapeChanged(true);
				break;
		}
		if (speedText != null) {
			speedText.setTextColor(textColor);
		}
	}

	protected abstract void onLandscapeChanged(boolean landscape);

	public void setSpeedText(int prevSpeed, int avgSpeed) {
		if (!speedVisible) {
			return;
		}
		// getString needs the fragment to be attached, so the text is built only when isAdded() is
		// true. The text is set only when it has changed.
		if (isAdded() && speedText != null) {
			String text = getString(R.string.speed, prevSpeed, avgSpeed);
			if (!speedText.getText().toString().equals(text)) {
				speedText.setText(text);
			}
		}
	}

	public boolean isPtz() {
		return mode == WindowMode.PTZ;
	}

	public void removeDevRecordIcon(int position) {
		// The container is taken as the cell's first child, whereas the add methods look it up by
		// R.id.rl.
		View cell = grid.getPageView(position);
		if (!(cell instanceof ViewGroup)) {
			return;
		}
		ViewGroup groupView = (ViewGroup) cell;
		RelativeLayout container = (RelativeLayout) groupView.getChildAt(0);
		if (container == null) {
			return;
		}
		ImageView icon = (ImageView) container.findViewById(R.id.iv_dev_record);
		if (icon != null) {
			icon.setVisibility(View.GONE);
			container.removeView(icon);
			cellStore.getCellViews().put(position, container);
		}
	}

	public void clearDevRecordIcon(int position) {
		// An unset position reads as false, so this does nothing for windows that never got the
		// flag.
		if (recordIconFlags.get(position)) {
			recordIconFlags.put(position, false);
			removeDevRecordIcon(position);
		}
	}

	public void selectWindow(int windowIndex) {
		// Switch the current player reference and update the grid selection.
		currentCore = playerCores.get(windowIndex);
		selectedWindow = windowIndex;
		WindowPosition previous = AppState.currentWindow;
		// The previously selected window is found from AppState.currentWindow and unhighlighted
		// first, so that only one window shows the selected colour.
		int previousPosition = grid.translatePosition(previous.windowIndex, previous.pageIndex);
		ViewGroup previousView = (ViewGroup) grid.getPageView(previousPosition);
		if (previousView != null) {
			previousView.setBackgroundColor(getResources().getColor(R.color.window_unselected));
		}
		try {
			if (grid.getPageView(windowIndex) instanceof ViewGroup) {
				ViewGroup currentView = (ViewGroup) grid.getPageView(windowIndex);
				// If the new cell is null, AppState.currentWindow keeps the old selection,
				// although currentCore and selectedWindow have already changed.
				if (currentView == null) {
					return;
				}
				AppState.currentWindow = new WindowPosition(currentPage, this.windowIndex, windowIndex);
				currentView.setBackgroundColor(getResources().getColor(R.color.window_selected));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void recheckChannels(ConcurrentHashMap<Integer, Device> visibleDevices) {
		for (Integer index : playerCores.keySet()) {
			PlayerCore core = playerCores.get(index);
			if (core == null) {
				continue;
			}
			// Only cores in state 2 or 10 have their device channels checked.
			boolean needsCheck = 2 == core.PlayCoreGetCameraPlayerState() || 10 == core.PlayCoreGetCameraPlayerState();
			if (!needsCheck) {
				continue;
			}
			// Devices are read by integer key from 0 to size-1. The scan stops at the first
			// missing or incomplete entry, so keys are expected to run from 0 without gaps.
			for (int pos = 0; pos < visibleDevices.size(); pos++) {
				Device device = visibleDevices.get(pos);
				if (device == null || device.getPlaynode() == null || device.getPlaynode().connecParams == null) {
					break;
				}
				if (core.DeviceNo.equals(device.getPlaynode().connecParams)) {
					if (device.getParentDevId() == null || AndroidApplication.devicesByAddress.get(device.getParentDevId()) == null) {
						break;
					}
					// Each parent id enters pendingDevIds once. Its channel update then runs
					// synchronously on this thread, and the scan for this core ends there.
					if (!pendingDevIds.contains(device.getParentDevId())) {
						pendingDevIds.add(device.getParentDevId());
						updateDeviceChannels(device);
						break;
					}
				}
			}
		}
	}

	public boolean isStateError() {
		return currentCore != null && currentCore.PlayCoreGetCameraPlayerState() == -151;
	}

	public void removeRecordIcon(int position) {
		View cell = grid.getPageView(position);
		if (!(cell instanceof ViewGroup)) {
			return;
		}
		ViewGroup groupView = (ViewGroup) cell;
		RelativeLayout container = (RelativeLayout) groupView.getChildAt(0);
		if (container == null) {
			return;
		}
		ImageView icon = (ImageView) container.findViewById(R.id.record_icon);
		if (icon != null) {
			icon.setVisibility(View.GONE);
			container.removeView(icon);
			cellStore.getCellViews().put(position, container);
		}
	}

	protected void toggleVoice(boolean force) {
		if (currentCore == null) {
			return;
		}
		if (currentCore.PlayCoreGetCameraPlayerState() != 2 && !currentCore.IsPausing) {
			return;
		}
		// Turning voice on is refused with a toast while PPT is active. Otherwise PPT mode is set
		// before audio resumes.
		if (currentCore.GetIsVoicePause()) {
			if (currentCore.GetIsPPT()) {
				showToast(getString(R.string.preview_audio_stop));
			} else {
				currentCore.SetPPtMode(true);
				resumeAudio(currentCore);
				playControls.setVoiceState(true);
				voiceOnFlags.put(computeWindowIndex(windowIndex, false), true);
			}
		} else {
			// voicePause is set directly, so the core is marked paused even when pauseAudio only
			// changes the flag, which it does while recording.
			currentCore.voicePause = true;
			pauseAudio(currentCore);
			playControls.setVoiceState(false);
			voiceOnFlags.put(computeWindowIndex(windowIndex, false), false);
		}
	}

	public int computeWindowIndex(int position, boolean absolute) {
		// With absolute set, position is already a global index. Otherwise it is offset by a page.
		// Example: window count 4, currentPage 2 and position 1 give 4*2+1 = 9.
		return absolute ? position : pageController.getPageSize() * currentPage + position;
	}

	public boolean isReplaying() {
		return currentCore != null && currentCore.PlayCoreGetCameraPlayerState() == 6;
	}

	public abstract void onAddButtonClick(int position);

	protected void pauseAudio(final PlayerCore player) {
		if (player == null) {
			return;
		}
		// While a core is recording, its audio is not closed; only voicePause is set. Otherwise
		// CloseAudio runs on the executor.
		if (player.GetIsSnapVideo()) {
			player.voicePause = true;
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					player.CloseAudio();
				}
			});
		}
	}

	public boolean isFailed() {
		return currentCore != null && currentCore.PlayCoreGetCameraPlayerState() == -138;
	}

	@Override
	public void queueStop(PlayerCore player) {
		stopRequestCount++;
		try {
			// 暂停中的播放器不加入停止队列
			if (player.IsPausing) {
				return;
			}
			stopQueue.put(player);
			// The flag is set before the task is submitted, so a second call made before the loop
			// starts does not launch another loop.
			if (!AppState.stopLoopActive) {
				AppState.stopLoopActive = true;
				executor.execute(new StopLoopTask());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void removeRecordStatus(final int position, boolean absolute) {
		final int windowIndex = computeWindowIndex(position, absolute);
		// The icon removal is posted to the calling thread's Looper and runs later. The recorder
		// entry is removed at once.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				removeRecordIcon(windowIndex);
			}
		});
		recorderCores.remove(windowIndex);
		Logger.info("preview removeRecordeStatusIcon=" + windowIndex + "recorderCores.size=" + recorderCores.size());
	}

	public void addRecordStatus(int position, boolean absolute) {
		int windowIndex = computeWindowIndex(position, absolute);
		addRecordIcon(windowIndex);
		// Stores currentCore as the window's recorder, so the core recording must be the current
		// one. playControls must not be null.
		recorderCores.put(windowIndex, currentCore);
		playControls.setRecordingState(true);
		Logger.info("preview addRecordeStatusIcon=" + windowIndex + "recorderCores.size=" + recorderCores.size());
	}

	public boolean isOtherMode() {
		return mode == WindowMode.Other;
	}

	public void setLightController(LightController controller) {
		this.playControls = controller;
	}

	protected void resumeAudio(final PlayerCore player) {
		if (player == null) {
			return;
		}
		if (player.GetIsSnapVideo()) {
			player.voicePause = false;
		} else {
			executor.execute(new Runnable() {// 开启音频
				@Override
				public void run() {
					player.OpenAudio();
				}
			});
		}
	}

	public void setAboveLayout(View child, boolean activeState) {
		// Adding the ABOVE rule with anchor 0 clears it. The child's layout params must be
		// RelativeLayout.LayoutParams.
		if (activeState) {
			((RelativeLayout.LayoutParams) child.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.menu_layout_container);
		} else {
			((RelativeLayout.LayoutParams) child.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
		}
	}

	public void setBackgroundState(View parent, boolean isSmartLight, boolean isAudioOpen) {
		// Both branches set alpha explicitly: 100 of 255 gives a translucent smart-light
		// background, and 255 makes the others opaque.
		if (isSmartLight) {
			parent.setBackgroundColor(Color.parseColor("#322D28"));
			parent.getBackground().setAlpha(100);
		} else {
			if (isAudioOpen) {
				parent.setBackgroundColor(getResources().getColor(R.color.bottom_menu_bg));
			} else {
				parent.setBackgroundColor(Color.WHITE);
			}
			parent.getBackground().setAlpha(255);
		}
	}

	public void computeLayout(Context context, RelativeLayout.LayoutParams layoutParams) {
		int margin = DensityUtils.dpToPx(context, 20);
		// Compute window width/height from the screen size and grid size.
		int gridSize = (int) (Math.sqrt(pageController.getPageSize()));
		if (CommonUtils.isPortrait(context)) {
			// In portrait only the height is set, and the width keeps whatever value the params
			// already had.
			layoutParams.height = AppState.screenHeight / gridSize - 4 - margin;
		} else {
			if (AppState.compactLayout) {
				layoutParams.width = AppState.screenHeight / gridSize + 4;
				layoutParams.height = AppState.screenWidth / gridSize - margin;
			} else if (AppState.wideLayout) {
				layoutParams.width = AppState.screenHeight / gridSize - 4;
				layoutParams.height = (int) (AppState.screenWidth * 0.73 / gridSize - 4.0 - margin);
			} else {
				// Example with screenWidth 1920, screenHeight 1080, 4 windows and a 60 px margin:
				// width 1080/2 = 540, height (int)(1920*0.875/2 + 2 - 60) = 782, and iconSize is
				// 540.
				layoutParams.width = AppState.screenHeight / gridSize;
				layoutParams.height = (int) (AppState.screenWidth * 0.875 / gridSize + 2.0 - margin);
			}
		}
		AppState.iconSize = Math.min(layoutParams.width, layoutParams.height);
	}

	public static boolean checkCustomFlag(String key, int action, byte[] value, int bit) {
		byte[] data = callCustomFunc(CommonUtils.getPlayerClient(), key, action, value);
		boolean flagEnabled = false;
		if (data != null) {
			// Combine four bytes into a single int for bitwise inspection.
			int mask = ((data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24)) >> bit & 1;
			if (mask == 1) {
				flagEnabled = true;
			}
		}
		return flagEnabled;
	}

	/**
	 * Being static and synchronized, it locks on the class, so custom calls made through
	 * checkCustomFlag run one at a time across all instances.
	 */
	private synchronized static byte[] callCustomFunc(PlayerClient client, String key, int action, byte[] value) {
		return client.CallCustomFunc(key, action, value);
	}

	public static void callCustomAsync(final PlayerCore core, final int action, final byte[] value, final QueryCallback cb) {
		final Handler handler = new MessageHandler(cb);
		ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the shared executor. The result, which may be null, is sent to the
				// handler with what = 1, under the bundle key "result".
				byte[] retdata = core.CallCustomFunc(action, value);
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putByteArray("result", retdata);
				msg.setData(bundle);
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}
}
