/*
 * Drives a paged grid of live camera windows. The static devices map and the playerCores map taken
 * from cellStore are both keyed by absolute window index (page × windows per page + slot), and
 * per-window state such as stoppedFlags, retryCounts, snapshotTasks and the light maps is kept in
 * step with them whenever windows are filled, swapped, deleted or renumbered. Device selections
 * rewrite devices and then call pageController.showPage, and the listener callbacks onNumChanged,
 * onStarted and onCompleted rebuild the adapter, create cores through preparePlayers and start
 * playback through startPlay. While resumed, a StateThread on executor polls the current page's
 * cores and sends message 0 to uiHandler, which redraws cell overlays through updateWindowState,
 * keeps the control bars in step and triggers retries and smart-light queries. onPause saves
 * settings to AppSettings and calls stopAll, which stops cores on executor and then posts message
 * 291 to clear cellStore.
 */
package com.taltalia.eyehd.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.device.app.adapter.AlarmOutputAdapter;
import app.adapter.PlayAdapter;
import app.db.ActivityCleanup;
import app.common.AppState;
import app.common.ChoiceMode;
import app.client.core.common.LightMode;
import app.executor.ExecutorManager;
import app.handler.MessageHandler;
import base.device.app.listener.PageChangeListener;
import app.listener.PlayListener;
import app.listener.callback.LoadingDialog;
import app.model.Device;
import app.model.PageController;
import app.model.WindowPosition;

import com.Player.Core.PlayerCore;
import com.Player.Source.TDevNodeInfor;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.PlayerLoadTask;
import com.taltalia.eyehd.app.PriorityRunnable;
import com.taltalia.eyehd.utils.AlarmOutput;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.MessageUtil;
import com.taltalia.eyehd.widget.CircleFlowIndicator;
import com.taltalia.eyehd.image.MyImageView;
import com.taltalia.eyehd.widget.PTZView;
import com.taltalia.eyehd.widget.VerticalMenuLayout;
import com.taltalia.eyehd.widget.photoview.PhotoViewAttacher;
import com.taltalia.eyehd.widget.playwindow.DragDropGrid;
import com.taltalia.eyehd.widget.playwindow.OnItemClickListener;
import com.taltalia.eyehd.widget.playwindow.OnPageChangedListener;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.taltalia.eyehd.widget.playwindow.PlayCell;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * 用于显示实时预览的fragment(包括单窗口)
 */
public class PreviewFragment extends BaseWindowFragment implements PageChangeListener,
        PlayListener, android.view.View.OnClickListener {
    /**
     * Window index to voice state (0 listening, 1 not), restored from settings. playDevice applies
     * each entry once and removes it.
     */
    public static LinkedHashMap<Integer, Integer> channelStates;
    /**
     * Assigned in onCreateView to the fragment that created its view most recently.
     */
    public static PreviewFragment instance;
    /**
     * Selects the list that setChoiceMode and addDevice put into ll_dev_list_fragment: 2 picks
     * CollectChannelListFragment, and any other value picks DeviceListFragment.
     */
    public static int listMode = 1;
    /**
     * True while a grid drag is in progress. playDevices, addDevice and switchDeviceGroup return
     * at once while it is set, and onPause ends a drag that is still running.
     */
    public static boolean dragging = false;
    /**
     * Static, so the view created last wins. initViews sets its height to one twentieth of
     * screenHeight, and setChoiceMode and onLandscapeChanged show it again.
     */
    public static View menuContainer;
    /**
     * Windows per page, restored from settings or from a device group. Any value below 1 falls
     * back to 4, and onCreateView hands it to the new PageController.
     */
    public static int windowCount = 4;
    /**
     * Marks that playback was stopped for every window at once (low memory, mobile data, a refresh
     * request). While it is set, a ready window is labelled stopped, stopAll flags each stopped
     * window in stoppedFlags, and the next device selection clears all assignments before adding.
     */
    public static boolean autoPlay = false;
    /**
     * Maps an absolute window index to its assigned device. restoreSettings, loadDevices and the
     * renumbering in refreshDevices replace the field itself, so read it afresh rather than keep
     * the map. ConcurrentHashMap takes no null values, so an empty window is a missing key.
     */
    public static ConcurrentHashMap<Integer, Device> devices = new ConcurrentHashMap<Integer, Device>();
    /**
     * SINGLE after an add-button click. startPlay and preparePlayers then work on the selected
     * window only, and startPlay sets the mode back to MULTIPLE in every case.
     */
    public ChoiceMode choiceMode;
    public VerticalMenuLayout verticalMenu;
    public byte[] lightOffData;
    public byte[] lightManualData;
    public byte[] lightAutoData;
    /**
     * When true, the next state-2 report for the selected window runs querySmartLight once and
     * clears this flag. Page changes, clicks, drags and playing the selected window set it again.
     */
    public boolean refreshNeeded;
    /**
     * True after the selected window's light mode was read from the device, and false after a
     * failed read or when the device has no smart light.
     */
    public boolean lightActive;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Pending load tasks by absolute window. The 64 slots bound every index: cancelLoadTasks skips
     * index 64 and up, cancelPageTasks gives up past 64 cores, and onNumChanged caps single-window
     * item counts at 64.
     */
    private PlayerLoadTask[] playerTasks = new PlayerLoadTask[64];
    private BottomMenuPanel bottomMenu;
    private CloudPtzFrg cloudFragment;
    private PreviewDevFrag previewDevFragment;
    private GestureDetector gestureDetector;
    private RelativeLayout secondMenuLayout;
    private RelativeLayout playLayout;
    private RelativeLayout indicatorLayout;
    private List<byte[]> alarmBytes;
    private List<AlarmOutput> alarmOutputs;
    private Dialog alarmDialog;
    private ExecutorService playExecutor;
    private LinearLayout cloudLayout;
    private LinearLayout devicePanelLayout;
    /**
     * One Timer thread runs every snapshot task. stopAll cancels it and drops it, and
     * scheduleSnapshot creates a new one when it is needed.
     */
    private Timer timer;
    /**
     * Holds at most one periodic snapshot task per absolute window. A null value, as
     * swapSnapshotTasks can leave, counts as no task.
     */
    private LinkedHashMap<Integer, TimerTask> snapshotTasks = new LinkedHashMap<>();
    private int menuLayoutId;
    /**
     * onWindowClick ignores positions at or above this bound, which the constructor sets to
     * Integer.MAX_VALUE.
     */
    private int maxWindows;
    /**
     * When false, the next onResume skips its page rebuild and sets the flag back to true. Device
     * selections clear it, since they call showPage themselves.
     */
    private boolean reloadOnResume;
    /**
     * Set by a scroll gesture in PTZ mode. The next touch release sends PTZ command 0, and the
     * grid's ACTION_UP handler also clears the flag.
     */
    private boolean ptzActive;
    /**
     * When true, onCompleted moves ptzView into the selected cell after each page build.
     * hidePtzView clears it.
     */
    private boolean ptzViewShown;
    /**
     * Read by the StateThread on the executor thread, hence volatile. Setting it false ends the
     * poll loop.
     */
    private volatile boolean isRunning;
    /**
     * Windows per page, saved by onNumChanged when switching to a single window so
     * restoreWindowCount can return to it. It stays -1 until the first switch.
     */
    public int windowsPerPage;
    /**
     * Limits the low-memory stop in message 0 to one occurrence. New device selections and group
     * switches reset it.
     */
    public boolean memoryWarned;
    private boolean pageChanged;
    private boolean pageScrolling;
    /**
     * The poller started by the last onResume. Each StateThread keeps looping only while it is
     * still this field's value.
     */
    private volatile StateThread stateChecker;
    /**
     * Counts failed-state reports per absolute window. showFailed retries at counts 0, 10, 40 and
     * 120, and a playing report deletes the entry.
     */
    private SparseIntArray retryCounts;
    /**
     * True for a window stopped by deleteWindow, or by stopAll while autoPlay is set; state 1 is
     * then labelled as stopping. Assigning a device to the window clears the flag, and drags swap
     * it.
     */
    private SparseBooleanArray stoppedFlags;
    /**
     * When true, startPlay only refreshes the views of current-page cores that have a stopped
     * device or a DeviceNo, and restarts none of them. It is reset after each multi-window
     * startPlay.
     */
    private boolean forceReplay;
    private LightMode lightMode;
    /**
     * Light mode per absolute window as last read from the device: 0 off, 1 manual, 2 auto, the
     * same codes as arg1 of message 3. It is read and written on the serial executor.
     */
    private SparseIntArray lightSettings;
    /**
     * Smart-light probe result per absolute window: 0 not yet known, 1 has a smart light, 2 has
     * none. It is kept on the serial executor together with lightSettings.
     */
    private SparseIntArray lightStates;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the fragment. Messages from background threads all arrive here.
     */
    private Handler uiHandler;
    /**
     * When true, onPause stops only the recordings instead of all players. onActivityResult clears
     * it.
     */
    private boolean recordPending;
    /**
     * True only while a double tap changes the window count. changeWindowNum then keeps the
     * selected window's core running.
     */
    private boolean switchingPage;
    /**
     * True while preparePlayers rebuilds cores or while a drag is under way. StateThread sends no
     * reports during that time, and message 0 skips its window updates.
     */
    private boolean updating;
    /**
     * Absolute window shown in single-window mode, which is also the page number there because
     * each page holds one window. Set to -1 after returning to several windows.
     */
    private int lastSinglePosition;
    /**
     * Set by onHiddenChanged before it calls onResume. When true, onResume resets the side panels
     * and the grid height.
     */
    private boolean visibleFlag;

    /**
     * The StateThread created here is never started: onResume replaces it before executing one, so
     * the poll loop's identity check always refers to the newest.
     */
    public PreviewFragment() {
        stoppedFlags = new SparseBooleanArray();
        menuLayoutId = R.id.menu_layout_container;
        maxWindows = Integer.MAX_VALUE;
        reloadOnResume = false;
        ptzActive = false;
        windowsPerPage = -1;
        memoryWarned = false;
        stateChecker = new StateThread();
        retryCounts = new SparseIntArray();
        forceReplay = false;
        lightOffData = new byte[20];
        lightManualData = new byte[20];
        lightAutoData = new byte[20];
        lightMode = LightMode.SMARTLIGHT_OFF;
        lightSettings = new SparseIntArray();
        lightStates = new SparseIntArray();
        refreshNeeded = true;
        lightActive = false;
        // UI updates from the poller, the light commands, stopAll and the delayed page runnables
        // arrive as these codes: 0 window state, 1 control enablement, 3 light mode, 1298
        // recording notice, 291 stop finished, 837 start playback, 1638 mode reset. Code 564 is
        // ignored.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by StateThread: arg1 is the core's player state, arg2 the absolute
                    // window, and the bundle carries fps and kbps.
                    case 0: {
                        // The memory check runs before the updating test, so a warning can fire
                        // even during a rebuild. stopAll(false, true) drops the device assignments
                        // without rebuilding the page, and autoPlay records the mass stop.
                        if (!memoryWarned && isLowMemory()) {
                            memoryWarned = true;
                            stopAll(false, true);
                            showToastResource(R.string.preview_Memorywarning);
                            autoPlay = true;
                        }
                        Bundle bundle = msg.getData();
                        // A playing report for the selected window starts one smart-light query;
                        // refreshNeeded re-arms it.
                        if (2 == msg.arg1) {
                            if (selectedWindow == msg.arg2 && refreshNeeded) {
                                querySmartLight();
                                refreshNeeded = false;
                            }
                        }
                        // The window overlays are left alone during a rebuild or a drag; the first
                        // report after updating clears redraws them.
                        if (updating) {
                            break;
                        }
                        int windowIndex = msg.arg2;
                        updateWindowState(getActivity(), msg.arg1, windowIndex);
                        // pos is the selected window as an absolute index. Cores other than its
                        // own are paused, and its state drives the controls.
                        int pos = getWindowIndex(PreviewFragment.this.windowIndex);
                        pauseOtherCores(pos);
                        updateCoreState(pos);
                        updateRecordIcon(windowIndex);
                        recheckChannels(devices);//更新窗口录像状态图标
                        // A pending refresh stops everything once, keeping the assignments so they
                        // can be replayed. The flag is consumed either way.
                        if (AppState.refreshPending) {
                            if (!autoPlay) {
                                stopAll(true, false);
                                autoPlay = true;
                            }
                            AppState.refreshPending = false;
                        }
                        // Replay needs the resume flag, a pending replay, autoPlay left by an
                        // earlier mass stop, and a stopped-state (4) report. autoPlay and
                        // replayPending are then cleared so the replay happens once.
                        if (AppState.resumeFlag && AppState.replayPending && autoPlay && msg.arg1 == 4) {
                            resumePlay();
                            autoPlay = false;
                            AppState.replayPending = false;
                        }
                        // Only the selected window drives the speed text. A stopped window (state
                        // 4) shows zeros instead of its last figures.
                        if (windowIndex == pos) {
                            if (msg.arg1 == 4) {
                                setSpeedText(0, 0);
                            } else {
                                int fps = bundle.getInt("fps", 0);
                                int kbps = bundle.getInt("kbps", 0);
                                setSpeedText(fps, kbps);
                            }
                        }
                    }
                    break;
                    // obj is true when every current-page report was state 0 or 4 while devices
                    // were assigned, or when nothing was reported; both control bars are then
                    // disabled.
                    case 1: {
                        if ((Boolean) msg.obj) {
                            playControls.setEnabled(false);
                            secondaryPlayControls.setEnabled(false);
                        } else {
                            playControls.setEnabled(true);
                            secondaryPlayControls.setEnabled(true);
                        }
                    }
                    break;
                    case 564:
                        break;
                    // arg1 is the light mode code: 0 off, 1 manual, 2 auto. Any other value
                    // changes nothing.
                    case 3:
                        int arg1 = msg.arg1;
                        if (arg1 != 0) {
                            if (arg1 != 1) {
                                if (arg1 == 2) {
                                    playControls.onLightModeChanged(LightMode.SMARTLIGHT_AUTO, false);
                                }
                            } else {
                                playControls.onLightModeChanged(LightMode.SMARTLIGHT_MANUAL, false);
                            }
                        } else {
                            playControls.onLightModeChanged(LightMode.SMARTLIGHT_OFF, false);
                        }
                        break;

                    // obj holds the camera handle as a Long and arg2 the channel. arg1 0 means
                    // recording stopped; any other value means it started.
                    case 1298:
                        if (msg.arg1 == 0) {
                            onRecordStateChanged(((Long) msg.obj).longValue(), msg.arg2, false);
                        } else {
                            onRecordStateChanged(((Long) msg.obj).longValue(), msg.arg2, true);
                        }

                        break;
                    // Posted from stopAll's executor runnable after every core is queued to stop.
                    // cellStore is emptied on the UI thread, so the next page build starts with no
                    // players.
                    case 291: {
                        Bundle bundle = msg.getData();
                        boolean canReplay = bundle.getBoolean("canReplay");
                        boolean isStop = bundle.getBoolean("isStop");
                        cellStore.clear();
                        // Only a stopAll with canReplay false drops the device assignments.
                        if (!canReplay) {
                            devices.clear();
                        }
                        Logger.info("handler StopAllCompleted");
                        // isStop true (onPause, low memory) ends here. Otherwise the current page
                        // is rebuilt at the selected window, and isAdded skips this for a detached
                        // fragment.
                        if (!isStop && isAdded()) {
                            pageController.showPage(pageController.getPageSize(),
                                    windowIndex + (pageController.getPageSize() * currentPage), true, false, -1);
                        }
                    }
                    break;
                    // Posted by onPageChanged's delayed runnable once the user has stayed on the
                    // page for 800 ms.
                    case 837:
                        startPlay();
                        break;
                    // Leaves PTZ or digital zoom. StateThread sends it when the current core is
                    // not playing in those modes, and onPause sends it as well.
                    case 1638:
                        playControls.resetMode(mode);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        recordPending = false;
        switchingPage = false;
        updating = false;
        lastSinglePosition = -1;
        visibleFlag = true;
    }

    /**
     * Any reply from DeviceCache.load triggers addDemoDevice, which adds the demo only when the
     * cache is empty or the user is not logged in.
     */
    private void loadCachedDevices() {
        DeviceCache.load(getActivity(), false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                addDemoDevice();
            }
        });
    }

    /**
     * Returns true only when three conditions hold: the heap allocated so far, in MB, is within
     * the memory class; the system reports low memory; and the scaled ratio of available memory to
     * the low-memory threshold is 0.55 or less. A heap already past the memory class returns
     * false.
     */
    private boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        int memoryClass = activityManager.getMemoryClass();
        int allocatedMb = (int) Runtime.getRuntime().totalMemory() / 1024 / 1024;

        if (allocatedMb <= memoryClass) {
            double availableMemory = (memoryInfo.availMem >> 10) * 1000;
            double lowMemoryThreshold = memoryInfo.threshold;
            if (memoryInfo.lowMemory && availableMemory / lowMemoryThreshold <= 0.55) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each stored object replaces its static field only when present, so values already in memory
     * survive a missing entry. The casts are unchecked and rely on the types saveSettings wrote.
     */
    private void restoreSettings() {
        autoPlay = AppSettings.getInstance(getActivity()).isAutoPlay();
        windowCount = AppSettings.getInstance(getActivity()).getWindowCount();
        // A missing or invalid count of 0 or less becomes 4.
        if (windowCount < 1) {
            windowCount = 4;
        }
        Object channelStatesObj = AppSettings.getInstance(getActivity())
                .readObject(AppSettings.getInstance(getActivity()).channelStatesKey());
        if (channelStatesObj != null) {
            channelStates = (LinkedHashMap<Integer, Integer>) channelStatesObj;
        }
        Object devicesObject = AppSettings.getInstance(getActivity()).readObject(AppSettings.getInstance(getActivity()).devicesKey());
        if (devicesObject != null) {
            devices = (ConcurrentHashMap<Integer, Device>) devicesObject;

        }

    }

    /**
     * Must run after onCreateView has set screenHeight and created pageController, since both are
     * used below.
     */
    private void initViews() {
        verticalMenu = (VerticalMenuLayout) rootView.findViewById(R.id.menu_vertical);
        secondaryPlayControls = verticalMenu.getOperationListener();
        verticalMenu.setPreviewFragment(this);
        container = (ViewGroup) rootView.findViewById(R.id.include_app_title);
        menuContainer = rootView.findViewById(menuLayoutId);

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
        // The menu bar is one twentieth of the height taken in onCreateView: 1200 px gives 60 px.
        containerParams.height = screenHeight / 20;
        menuContainer.setLayoutParams(containerParams);
        indicatorLayout = (RelativeLayout) rootView.findViewById(R.id.rel_indicator);
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicatorLayout.getLayoutParams();
        // The page indicator takes one fortieth of AppState.screenHeight, so 1200 px gives 30 px.
        indicatorParams.height = AppState.screenHeight / 40;
        indicatorLayout.setLayoutParams(indicatorParams);
        gridAdapter = new PlayAdapter(getActivity(), pageController, grid, devices,
                cellStore, this, true, 1);
        grid = (PagedDragDropGrid) rootView.findViewById(R.id.gv_windows);
        grid.setAdapter(gridAdapter);
        // The grid's touch listener feeds this detector only in PTZ mode (see initListeners).
        gestureDetector = new GestureDetector(getActivity(), new GestureHandler());
        grid.setGestrureScanner(gestureDetector);

        indicator = (CircleFlowIndicator) rootView.findViewById(R.id.indicator);

    }

    /**
     * Voice flags are stored as 0 for listening and 1 otherwise. The static map is cleared after
     * saving, so only a map restored by restoreSettings is ever applied by playDevice.
     */
    private void saveSettings() {
        // Only windows that have a core are saved, each with the voice flag of the same key. A
        // window with no flag reads false and is saved as 1.
        channelStates = new LinkedHashMap<>();
        for (Integer key : playerCores.keySet()) {
            if (voiceOnFlags.get(key)) {
                channelStates.put(key, 0);
                continue;
            }
            channelStates.put(key, 1);
        }
        AppSettings.getInstance(getActivity())
                .saveChannelStates(AppSettings.getInstance(getActivity()).serialize(channelStates));
        channelStates.clear();
        // The device map is saved whole, stopped windows included, and restoreSettings reads it
        // back.
        AppSettings.getInstance(getActivity()).saveDevices(AppSettings.getInstance(getActivity()).serialize(devices));
        AppSettings.getInstance(getActivity()).saveAutoPlay(autoPlay);
        // The count saved is the page controller's current size, so a single-window view is stored
        // as 1.
        AppSettings.getInstance(getActivity()).saveWindowCount(pageController.getPageSize());
    }

    /**
     * Called from message 837 after a page settles and from onCompleted after a page build. In
     * SINGLE mode only the selected window plays. Otherwise each core on the current page is left
     * alone, stopped, restarted through startPlayTask, or played for the first time through
     * playDevice.
     */
    private void startPlay() {
        Logger.info("startPlay mChoiceMode=" + choiceMode);
        if (ChoiceMode.SINGLE == choiceMode) {
            // computeWindowIndex turns the page-relative windowIndex into the absolute key used by
            // devices and playerCores.
            int windowPos = computeWindowIndex(windowIndex, false);
            Device device = devices.get(windowPos);
            // The add-button flow removed the selected window's device; until a new one is chosen
            // nothing plays and the mode returns to MULTIPLE.
            if (device == null) {
                choiceMode = ChoiceMode.MULTIPLE;
                return;
            }
            PlayerCore core = playerCores.get(windowPos);
            if (core == null) {
                core = new PlayerCore(getActivity());
                playerCores.put(windowPos, core);
            }
            updateControlState(windowPos, device);
            playDevice(windowPos, core, device, false);
            // Every core's view is looked up again so cellStore holds the current layouts.
            for (Integer key : playerCores.keySet()) {
                getPlayView(key);
            }
        } else {
            for (Integer key : playerCores.keySet()) {
                Device device = devices.get(key);
                updateControlState(key, device);
                PlayerCore core = playerCores.get(key);
                if (core == null) {
                    continue;
                }
                int windows = pageController.getPageSize();
                int pageEnd = windows * (currentPage + 1);
                // Only keys on the current page pass this test. With 4 windows on page 2 that is 8
                // to 11; on page 0 it is any key below 4.
                if (key < pageEnd
                        && (currentPage <= 0 || key >= (pageController.getPageSize() * currentPage))) {
                    // A stopped device, or a core that already has a DeviceNo from an earlier
                    // InitParam, is handled in this block. A fresh core with a live device falls
                    // through to playDevice.
                    if (device != null && device.isStop() || !TextUtils.isEmpty(core.DeviceNo)) {


                        // A core already playing the same connection only gets its view refreshed.
                        // The match compares DeviceNo with the device's connecParams.
                        if (core
                                .PlayCoreGetCameraPlayerState() == 2
                                && device != null
                                && device.getPlaynode().connecParams
                                .equals(core.DeviceNo)
                                || forceReplay) {
                            getPlayView(key);


                            continue;
                        }
                        // A window whose device was marked stopped is queued to stop instead of
                        // playing.
                        if (device != null && device.isStop()) {
                            queueStop(core);
                            continue;
                        }
                        if (TextUtils.isEmpty(core.DeviceNo)) {
                            continue;
                        }
                        int pageSize = pageController.getPageSize();
                        int rangeEnd = pageSize
                                * (currentPage + 1);
                        // While scrolling back, the range extends to the start of the previous
                        // page: 4 windows from page 3 back to page 1 allows keys 4 to 11.
                        if (currentPage < previousPage) {
                            rangeEnd = pageSize
                                    * previousPage;
                        }
                        if (key < (pageSize * currentPage)
                                || key >= rangeEnd) {
                            continue;
                        }
                        // A core that was set up before but is not playing its device now is
                        // restarted through SleepThenPlayTask on playExecutor.
                        startPlayTask(key, uiHandler, core, device);
                        continue;
                    }

                    // First play for this window; playDevice returns at once when the device is
                    // null.
                    playDevice(key, core, device, false);

                    continue;
                }
            }
            forceReplay = false;
        }
        // Reset in both branches, so SINGLE lasts for exactly one call.
        choiceMode = ChoiceMode.MULTIPLE;
    }

    /**
     * Runs on every onResume unless AppState.skipDeviceReload is set. It drops child-device
     * windows whose parent has vanished, closes the gaps, and then applies AppState.pendingDevices
     * once.
     */
    private void refreshDevices() {
        Integer[] tempKeys = new Integer[devices.keySet().size()];
        devices.keySet().toArray(tempKeys);
        // The keys are copied and sorted, so removals during the loop work on a fixed ascending
        // list.
        Arrays.sort(tempKeys);
        boolean hasRemoved = false;
        for (Integer key : tempKeys) {//清理过期
            Device d = devices.get(key);
            if (d == null) {
                continue;
            }
            // Only child devices are checked. A window is dropped when its parent is gone from
            // devicesByAddress, or when the parent matching by name in DevManagerLeftFrg.devices no
            // longer lists it. An empty DevManagerLeftFrg.devices list clears every window.
            if (d.getParentDevId() != null) {
                Device parentDevice = AndroidApplication.devicesByAddress
                        .get(d
                                .getParentDevId());
                if (parentDevice == null) {
                    devices.remove(key);
                    hasRemoved = true;
                } else {
                    boolean find = false;
                    if (DevManagerLeftFrg.devices.size() == 0) {
                        devices.clear();
                        break;
                    }
                    for (int k = 0; k < DevManagerLeftFrg.devices.size(); k++) {
                        if (parentDevice.getChild() != null
                                && parentDevice.getDevicename().equals(
                                DevManagerLeftFrg.devices.get(k).getDevicename())) {
                            if (parentDevice.getChild().contains(d)) {
                                find = true;
                                break;
                            }
                        }
                    }
                    if (!find) {
                        devices.remove(key);
                        hasRemoved = true;
                    }
                }
            }
        }
        // After any removal, the remaining devices are renumbered 0 to n-1 in the map's iteration
        // order and a new map is put in place, so the assignments have no gaps.
        if (hasRemoved) {
            Set<Integer> integers = devices.keySet();
            ConcurrentHashMap<Integer, Device> result = new ConcurrentHashMap<>();
            for (Integer integer : integers) {
                result.put(result.size(), devices.get(integer));
            }
            devices = result;
        }
        // Pending devices replace all assignments from window 0, each with its stop flag cleared.
        // The list is emptied and the field nulled, so it is applied only once.
        ArrayList<Device> deviceList = AppState.pendingDevices;
        if (deviceList == null) {
            return;
        }
        // autoPlay false and reloadOnResume true make the rest of onResume rebuild the page with
        // these devices.
        AppState.needAutoRefresh = true;
        autoPlay = false;
        reloadOnResume = true;
        for (int i = 0; i < deviceList.size(); i++) {
            if (i == 0) {
                devices.clear();
            }
            Device d = deviceList.get(i);
            if (d != null) {
                d.setStop(false);
                devices.put(i, d);
            }
            // The core map is fetched from cellStore on each pass. A window that already has a
            // core is stopped asynchronously so the rebuild can start it again, and a null device
            // still gets a core.
            playerCores = cellStore.getPlayers();
            PlayerCore core = playerCores.get(i);
            if (core == null) {
                playerCores.put(i, new PlayerCore(getActivity()));
            } else {
                stopCoreAsync(core);
            }
        }
        if (deviceList != null) {
            deviceList.clear();
            AppState.pendingDevices = null;
        }
    }

    /**
     * Clears the speed text when the window cannot be showing video: no device, no core, or state
     * 4.
     */
    private void resetSpeedIfIdle(int position) {
        Device device = devices.get(position);
        PlayerCore core = playerCores.get(position);
        if (device == null || core == null
                || core
                .PlayCoreGetCameraPlayerState() == 4) {
            setSpeedText(0, 0);
        }
    }

    /**
     * Walks the current page's windows for the given column count; page 2 with 4 columns covers 8
     * to 11. Only tasks still marked loading are removed from cellStore.handler and unmarked.
     */
    private void cancelLoadTasks(int displayColumns) {
        for (int i = 0; i < displayColumns; i++) {
            int index = (currentPage * displayColumns) + i;
            if (index >= 64) {
                continue;
            }
            PlayerLoadTask task = playerTasks[index];
            if (task != null && task.loading) {
                Log.d("removeCallbacks", "removeCallbacks:" + (currentPage * displayColumns + i));
                cellStore.handler.removeCallbacks(task);
                task.loading = false;
            }
        }

    }

    /**
     * Works on AppState.currentWindow.position. Command 1952 is sent first with a one-byte
     * request, and bit 1 of the first reply byte must be set before command 1956 lists the
     * outputs.
     */
    public void showAlarmOutputs() {
        final int windowIndex = AppState.currentWindow.position;
        final byte[] data = new byte[1];
        if (devices.isEmpty() || playerCores.isEmpty()) {
            return;
        }
        final PlayerCore core = playerCores.get(windowIndex);
        if (core == null) {
            return;
        }
        final Handler handler = new MessageHandler(new LoadingDialog(getActivity()));
        // Message 0 goes to the MessageHandler before the call. The later result, -1 here or 1
        // from queryAlarmOutputs, goes to the same handler.
        handler.sendEmptyMessage(0);
        BaseWindowFragment.callCustomAsync(core, 1952, data,
                new LoadingDialog() {
                    @Override
                    public void onSuccess(Object object) {
                        byte[] reply = (byte[]) object;
                        // A first byte of 0x02 gives (2 >> 1) & 1 = 1 and continues; 0x01 gives 0
                        // and reports -1. A null reply counts as closed.
                        boolean isOpen = (reply != null) && ((reply[0] >> 1 & 1) == 1);
                        if (!isOpen) {
                            MessageUtil.sendResult(handler, -1);

                            return;
                        }
                        // The same one-byte array serves as the request for the output list.
                        queryAlarmOutputs(core, data, handler);
                    }
                });
    }

    /**
     * Cycles the selected window's stream type 0 → 1 → 2 → 0; any other type is sent unchanged.
     * The camera channel comes from the core's current channel info.
     */
    public void switchStream() {
        int windowIndex = AppState.currentWindow.position;
        PlayerCore core = playerCores.get(windowIndex);
        if (core == null) {
            return;
        }
        TDevNodeInfor tDevNodeInfor = core.CameraQueryChInfo();
        if (tDevNodeInfor != null) {
            int cameraChannel = tDevNodeInfor.iChNo;
            int streamtype = tDevNodeInfor.streamtype;
            int nextStreamType = streamtype;
            if (streamtype == 0) {
                nextStreamType = 1;
            } else if (streamtype == 1) {
                nextStreamType = 2;
            } else if (streamtype == 2) {
                nextStreamType = 0;
            }
            switchChannel(core, cameraChannel, nextStreamType, windowIndex);
        } else {
            // Without channel info nothing is sent, and a failure toast is shown on the UI thread.
            showToastOnUiThread(getString(R.string.modify_fail));
        }
    }

    /**
     * Walks the windows known to recordIconFlags. It clears the icon of each flagged window that
     * is not playing its assigned device, where playing means state 2 with DeviceNo equal to the
     * device's connecParams.
     */
    public void refreshRecordFlags() {
        for (int i = 0; i < recordIconFlags.size(); i++) {
            final int pos = recordIconFlags.keyAt(i);
            final Device device = devices.get(pos);
            final PlayerCore core = playerCores.get(pos);
            if (core != null
                    && core
                    .PlayCoreGetCameraPlayerState() == 2
                    && device != null
                    && device
                    .getPlaynode().connecParams.equals(core.DeviceNo)) {
                continue;
            }
            if (recordIconFlags.valueAt(i)) {
                clearDevRecordIcon(pos);
            }

        }
    }

    /**
     * Resolves the selected window's light mode. With no devices, or nothing playing, the UI is
     * set to off directly. Otherwise command 1952 goes through sendLightCommand, and the answer
     * comes back as message 3.
     */
    public void querySmartLight() {

        if (devices.isEmpty()) {
            playControls.onLightModeChanged(LightMode.SMARTLIGHT_OFF, false);
        } else {
            Device mDevice = devices.get(selectedWindow);
            if (mDevice != null && isPlaying()) {
                byte[] datas = new byte[1];
                sendLightCommand(1952, datas);
            } else {
                playControls.onLightModeChanged(LightMode.SMARTLIGHT_OFF, false);
            }
        }
    }

    /**
     * Runs on the calling thread: each recording core after the first waits 200 ms before its
     * recording stops. When recorderCores is not empty, the end toast is shown and the map
     * cleared, even if nothing was recording at that moment.
     */
    public void stopAllRecording() {
        if (recorderCores.size() > 0) {
            for (int i = 0; i < recorderCores.size(); i++) {
                int key = recorderCores.keyAt(i);
                PlayerCore core = recorderCores.get(key);
                if (core == null) {
                    continue;
                }
                if (core.GetIsSnapVideo()) {
                    if (i > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    core.SetSnapVideo(false);
                    // The recording icon is keyed by computeWindowIndex(key, true), not by the raw
                    // key.
                    int windowID = computeWindowIndex(key, true);
                    removeRecordIcon(windowID);
                }
            }
            showToast(formatString(getString(R.string.end_record), videoDir));
            playControls.setRecordingState(false);
            recorderCores.clear();
        }
    }

    /**
     * Needs a current core with GetPlayerState() 1, the same guard sendPtz uses. The snapshot is
     * requested into imageDir only after the user confirms.
     */
    public void capture() {

        if (currentCore == null) {
            return;
        }
        if (currentCore.GetPlayerState() == 1) {
            boolean hasPermission = com.yanzhenjie.permission.AndPermission.hasPermissions(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A missing storage permission sets storagePermissionDenied. The next onPause then
            // returns early, and the next onResume clears the flag and returns, so the players
            // keep running around the prompt.
            if (!hasPermission) {
                storagePermissionDenied = true;
            }
            com.qing.mvpart.util.DialogUtils.confirm(getActivity(), new com.qing.mvpart.util.DialogUtils.ConfirmCallback(getActivity()) {
                @Override
                public void onConfirm() {
                    currentCore.SetAlbumPath(imageDir);
                    currentCore.SetSnapPicture(true);
                    showToast(formatString(getString(R.string.pic_saved), imageDir));
                }
            });

        }
    }

    /**
     * Request 100 returns from device selection: result 200 carries several devices placed from
     * window 0, and 201 one device placed at the selected window. recordPending is cleared for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recordPending = false;
        if (requestCode == 100) {

            // Voice flags and light data are dropped for every result of request 100, a cancel
            // included.
            voiceOnFlags.clear();
            // The light maps are touched only on the serial executor, after the commands queued before.
            ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    lightSettings.clear();
                    lightStates.clear();
                }
            });
            if (resultCode == 200) {//选择多个设备预览

                // The listed devices take windows 0, 1, 2 and so on; each window they fill loses
                // its stopped flag, and the page is rebuilt at window 0.
                if (data != null) {
                    memoryWarned = false;
                    devices.clear();
                    autoPlay = false;
                    List<Device> list = (List<Device>) data
                            .getSerializableExtra("selectedDevices");
                    reloadOnResume = false;


                    for (int i = 0; i < list.size(); i++) {
                        Device device = list.get(i);
                        DeviceManager.getInstance().addDevice(device);
                        devices.put(i, device);
                        if (stoppedFlags.get(i)) {//复位停止后重新播放
                            stoppedFlags.put(i, false);
                        }
                    }
                    // refreshRecordFlags runs after the new devices are in place, so icons are
                    // cleared wherever a window no longer plays its device.
                    refreshRecordFlags();
                    pageController.showPage(pageController.getPageSize(), 0, true,
                            true, -1);
                }

            } else if (resultCode == 201) {//单个设备预览

                List<Device> list = (List<Device>) data
                        .getSerializableExtra("selectedDevices");
                // A 201 result uses only the first device in the list.
                final Device selectedDevice = list.get(0);
                DeviceManager.getInstance().addDevice(selectedDevice);
                // After a mass stop, the old assignments are discarded first.
                if (autoPlay) {
                    devices.clear();
                    autoPlay = false;
                }
                int index = 0;
                // The target window is lastSinglePosition in single-window mode; otherwise it is
                // the page-relative windowIndex made absolute, so page 1 of 4 with slot 2 gives 6.
                if (pageController.getPageSize() == 1) {
                    index = lastSinglePosition;

                } else {
                    index = windowIndex
                            + ((pageController.getPageSize()) * currentPage);
                }
                if (stoppedFlags.get(index)) {//复位停止后重新播放
                    stoppedFlags.put(index, false);
                }
                // ConcurrentHashMap.contains tests values, so this asks whether the device already
                // sits in some window. If it does, a drag swap moves it to the target window
                // instead of showing it twice.
                if (devices.contains(selectedDevice)) {
                    int k = 0;
                    for (Integer integer : devices.keySet()) {
                        if ((devices.get(integer).equals(selectedDevice))) {
                            k = integer;
                            break;
                        }
                    }
                    onWindowDragged(k, index);
                } else {
                    devices.put(index, selectedDevice);
                }

                Logger.info("device list.size = " + devices.size() + ";currentPage=" + currentPage + ";position=" + index);
                reloadOnResume = false;
                clearDevRecordIcon(index);
                // The page is rebuilt at the target window, with the adapter's current page count
                // passed along.
                pageController.showPage(pageController.getPageSize(), index, true, true, gridAdapter.getPageCount());
            }
            playControls.setEnabled(true);

        }
    }


    /**
     * deviceIcon opens the device list through setChoiceMode, and menuIcon toggles the activity's
     * menu.
     */
    @Override
    public void onClick(View v) {
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        if (v == deviceIcon) {
            setChoiceMode(ChoiceMode.MULTIPLE);
        } else if (v == menuIcon) {
            activity.toggleMenu();
        }

    }

    /**
     * Order matters here. Settings are restored before the PageController is created, so the
     * controller gets the restored windowCount. initViews must run before initListeners, which
     * wires listeners to the grid that initViews finds.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        AppState.firstLaunch = false;
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // 获得屏幕高
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        Logger.info("previewcreate");
        instance = this;
        AppState.previewActive = true;
        reloadOnResume = true;
        // AppState.demoMode is consumed here: when it is set, saved settings are not restored and
        // the flag is cleared for the next view.
        if (!AppState.demoMode) {
            if (AppSettings.getInstance().isDemoNeeded()) {
                loadCachedDevices();
            }
            restoreSettings();
        } else {
            AppState.demoMode = false;
        }

        playExecutor = ExecutorManager.getInstance().getExecutor();
        rootView = inflater.inflate(R.layout.fragment_preview, group, false);
        // The view is inflated without attaching it, and any parent is removed before the view is
        // returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        setupTitleBar(rootView, getString(R.string.real_preview_menu), 3);
        // Players left from an earlier view are cleared before the page controller is built.
        cellStore.clear();

        pageController = new PageController();
        pageController.setListener(this);
        pageController.setWindowCount(windowCount);
        initViews();
        initListeners();
        bottomMenu = new BottomMenuPanel();
        cloudFragment = new CloudPtzFrg();
        previewDevFragment = new PreviewDevFrag();
        FragmentManager fmg = getChildFragmentManager();
        FragmentTransaction transaction = fmg.beginTransaction();
        transaction.add(menuLayoutId, bottomMenu);
        transaction.add(R.id.rl_cloud, cloudFragment);
        transaction.add(R.id.rl_preview_dev, previewDevFragment);
        // The bottom menu, PTZ panel and device panel child fragments are added in one
        // transaction. The PTZ panel starts hidden and the device panel visible.
        transaction.commit();
        cloudLayout = (LinearLayout) rootView.findViewById(R.id.rl_cloud);
        cloudLayout.setVisibility(View.GONE);
        devicePanelLayout = (LinearLayout) rootView.findViewById(R.id.rl_preview_dev);
        devicePanelLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) devicePanelLayout
                .getLayoutParams();
        // The device panel is one fifth of the screen width: 1920 px gives 384 px.
        param.width = screenWidth / 5;
        devicePanelLayout.setLayoutParams(param);
        verticalMenu.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * isRunning false makes the poller end, and reloadOnResume false makes the next onResume skip
     * one rebuild.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isRunning = false;
        reloadOnResume = false;
        ActivityCleanup.getInstance(getActivity().getApplicationContext()).cleanup();
        playControls.resetMode(mode);
    }

    /**
     * Hiding and showing the fragment run the pause and resume paths directly. visibleFlag is set
     * first because onResume reads it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            visibleFlag = false;
            onPause();
        } else {
            visibleFlag = true;
            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A permission prompt from capture or toggleTalk sets storagePermissionDenied, and the
        // pause it causes leaves playback untouched.
        if (storagePermissionDenied) {
            return;
        }
        if (dragging) {
            grid.dragGrid.stopDrag();
            dragging = false;
        }

        // Stops the poller, then saves settings before stopAll, so voice flags and core keys are
        // written before message 291 clears cellStore.
        isRunning = false;
        saveSettings();
        if (recordPending) {
            stopAllRecording();
            recordPending = false;
        } else {
            // stopAll(true, true) keeps the device assignments and does not rebuild the page, so
            // the next resume can replay them.
            stopAll(true, true);
            recordPending = false;
        }
        // Unless a mass stop happened, the next resume rebuilds the page.
        if (!autoPlay) {
            reloadOnResume = true;
        }
        // Digital zoom is reset through message 1638 on the handler.
        if (isDigitalZoom()) {
            uiHandler.sendEmptyMessage(1638);
        }
        getActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isHidden()) {
            return;
        }
        if (storagePermissionDenied) {
            storagePermissionDenied = false;
            return;
        }
        // Showing the fragment resets the side panels: device list shown, PTZ panel hidden. The
        // grid takes 35/40 of AppState.screenHeight, so 1080 px gives 945 px.
        if (visibleFlag) {
            devicePanelLayout.setVisibility(View.VISIBLE);
            cloudLayout.setVisibility(View.GONE);
            BottomMenuPanel.isDeviceListShown = true;
            BottomMenuPanel.showDevListButton
                    .setImageResource(R.drawable.btn_live_view_device_pre);
            BottomMenuPanel.isSidePanelHidden = false;
            BottomMenuPanel.isPtzPanelShown = false;
            BottomMenuPanel.cloudButton
                    .setImageResource(R.drawable.selector_bottom_cloud);
            RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) grid
                    .getLayoutParams();
            int height = AppState.screenHeight * 35 / 40;
            gridParams.height = height;
            AppState.previewRatio = 1.025;
            AppState.previewScale = BottomMenuPanel
                    .getPreviewScale(getActivity());
            grid.invalidate();
            grid.setLayoutParams(gridParams);
        }
        // skipDeviceReload is one-shot: it suppresses refreshDevices for this resume only.
        if (!AppState.skipDeviceReload) {
            refreshDevices();
        }
        AppState.skipDeviceReload = false;
        updateStreamType();
        // On mobile data without Wi-Fi, and only when AppState.resumeFlag is not set, a warning is
        // shown. All playback is then stopped once, keeping the assignments and setting autoPlay.
        if (!AppState.resumeFlag && AppState.previewActive && CommonUtils.isNetworkAvailable(getActivity())) {
            if (CommonUtils.isMobileDataConnected(getActivity()) && !CommonUtils.isWifiConnected(getActivity())) {
                MainActivity.showMobileDataWarning(getActivity());
                if (!autoPlay) {
                    stopAll(true, false);
                    autoPlay = true;
                }
            }
        }
        PreviewFragment.dragging = false;
        // isRunning must be true before stateChecker is started, or StateThread's loop ends at
        // once. Each resume starts a new poller, so one from an earlier resume that wakes now ends.
        stateChecker = new StateThread();
        isRunning = true;
        // The speed text starts from zeros; the new poller's reports drive it from here on.
        setSpeedText(0, 0);
        Logger.info("preview onResume");
        executor.execute(stateChecker);
        // playerCores is read again from cellStore, which message 291 cleared after the last
        // stopAll.
        playerCores = cellStore.getPlayers();
        Logger.info("pclist.size=" + playerCores.size() + "player=" + cellStore);
        // Setting reloadOnResume to false skips exactly one page rebuild: this resume sets it back to
        // true and returns before the selected devices and the page are reloaded.
        if (!reloadOnResume) {
            reloadOnResume = true;
            return;
        }
        if (pageController != null) {
            // Devices chosen elsewhere arrive through AppState.selectedDevices. Only the first is
            // used, placed in the lowest empty window; the loop runs to size inclusive, so keys 0,
            // 1 and 2 leave window 3 free.
            if (!AppState.selectedDevices.isEmpty()) {
                // After a mass stop, the old assignments and players are dropped first.
                if (autoPlay) {
                    devices.clear();
                    cellStore.clear();
                    autoPlay = false;
                }
                for (int i = 0; i <= devices.size(); i++) {
                    currentCore = playerCores.get(i);
                    Device device = devices.get(i);
                    if (device == null) {
                        devices.put(i, AppState.selectedDevices.get(0));
                        if (currentCore == null) {
                            playerCores.put(i, new PlayerCore(getActivity()));
                        }
                        break;
                    }
                }
                AppState.selectedDevices.clear();
            }
            pageController.setListener(this);
            // The page is rebuilt at window 0, and the bottom menu icons follow the page size.
            pageController.showPage(pageController.getPageSize(), 0, true, true, -1);
            bottomMenu.setWindowCountIcons(pageController.getPageSize());
        }
        // Views are re-registered in cellStore for every core after the rebuild.
        for (Integer key : playerCores.keySet()) {
            getPlayView(key);
        }

    }

    /**
     * position is relative to the current page. An active core (state other than 0 and 4) keeps
     * its window. Otherwise the window is emptied and the device list opens in single-choice mode.
     */
    @Override
    public void onAddButtonClick(int position) {
        this.windowIndex = position;
        int playState = 0;
        int windowIndex = computeWindowIndex(position, false);
        // Selecting the window and refreshing the stream control happen even when the window is
        // busy and the method returns below.
        selectWindow(windowIndex);
        refreshStreamType();
        PlayerCore core = playerCores.get(windowIndex);
        if (core != null) {
            playState = core.PlayCoreGetCameraPlayerState();
            Logger.info("playstate=" + playState);
        }


        if (core != null && playState != 4 && playState != 0) {
            return;
        }
        // cellStore stops the window's player before the device is removed.
        if (devices.get(windowIndex) != null) {
            cellStore.stopPlayer(windowIndex);
            devices.remove(windowIndex);
        }
        setChoiceMode(ChoiceMode.SINGLE);
    }

    /**
     * Adds a demo device only when the device cache is empty or the user is not logged in. Its
     * connection values are fixed here, and its address comes from a string resource.
     */
    public void addDemoDevice() {
        if (DeviceCache.devices.size() == 0
                || !AppSettings.getInstance().isLoggedIn()) {
            Device device = new Device(false, null, "Demo",
                    getString(R.string.demo_device_address), 5813, 1009, 10, "admin", "",
                    2);
            // On success, needAutoRefresh is set, the device list fragment is replaced and the
            // logged-in setting becomes true; onFinish sets that setting to false.
            DeviceManager.getInstance().addDevice(device, new LoadingDialog() {
                @Override
                public void onFinish() {
                    AppSettings.getInstance().setLoggedIn(false);
                }

                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    AppState.needAutoRefresh = true;
                    replaceFragment(R.id.ll_dev_list_fragment, new DeviceListFragment());
                    AppSettings.getInstance().setLoggedIn(true);
                }
            }, getActivity(), 1);
        }
    }

    /**
     * position is absolute. The snapshot task and any recording stop first, then the core. The
     * device is marked stopped before it is removed from devices, because setDeviceStop looks it
     * up there.
     */
    protected void deleteWindow(int position) {
        cancelSnapshot(position);
        PlayerCore core = recorderCores.get(position);
        if (core != null) {
            if (core.GetIsSnapVideo()) {
                Logger.info("preview deletepos=" + position);
                core.SetSnapVideo(false);
                removeRecordStatus(position, true);
            }
        }
        clearDevRecordIcon(computeWindowIndex(position, false));
        stopCore(playerCores.get(position));
        setDeviceStop(position, true);
        cellStore.removePlayer(position);
        devices.remove(position);
        voiceOnFlags.delete(position);
        RelativeLayout relativeLayout = getCellLayout(position);
        // Without a built cell, the overlay, the stopped flag and the speed text are left as they
        // were.
        if (relativeLayout == null) {
            return;
        }
        showStopped(relativeLayout, position);
        // A null label sets the cell's name text to a blank.
        setWindowLabel(position, null, relativeLayout, 4);
        stoppedFlags.put(position, true);
        setSpeedText(0, 0);
        // Once no players remain, the keep-screen-on flag is cleared so the screen can turn off.
        if (cellStore.getPlayers().size() == 0) {
            getActivity().getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * windowsPerPage is the count onNumChanged saved on entering the single window; both control
     * bars receive it.
     */
    public void restoreWindowCount() {
        playControls.changeWindowCount(windowsPerPage);
        secondaryPlayControls.changeWindowCount(windowsPerPage);

    }

    /**
     * Detaches ptzView from the selected window's cell; onCompleted does not add it back while
     * ptzViewShown is false.
     */
    public void hidePtzView() {
        ptzViewShown = false;
        ViewGroup cell = (ViewGroup) grid.getPageView(computeWindowIndex(windowIndex, false));
        if (cell != null) {
            cell.removeView(ptzView);
        }
    }

    /**
     * Expects cell, then RelativeLayout child 0, then ImageView child 0; any other shape returns
     * null. Channel 1 keeps the aspect ratio, any other channel stretches. The layout is
     * registered in cellStore for later use.
     */
    public ImageView getPlayView(int position) {
        ImageView mImageView = null;
        if (!(grid.getPageView(position) instanceof ViewGroup)) {
            return mImageView;
        }
        ViewGroup groupView = (ViewGroup) grid.getPageView(position);
        if (groupView == null) {
            return mImageView;
        }
        RelativeLayout relativeLayout = (RelativeLayout) groupView.getChildAt(0);
        if (relativeLayout == null) {
            return mImageView;
        }
        if (relativeLayout.getChildAt(0) instanceof ImageView) {
            mImageView = (ImageView) relativeLayout.getChildAt(0);
        } else {
            return mImageView;
        }

        if (getDisplayMode() == 1) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        cellStore.getCellViews().put(position, relativeLayout);
        return mImageView;
    }

    public int getDisplayMode() {
        return scaleMode;
    }

    public WindowMode getWindowMode() {
        return mode;
    }

    /**
     * Shows the stream stored in the selected window's device, or 1 for an empty window.
     * updateStreamType asks the core first instead.
     */
    public void refreshStreamType() {

        int windowPos = AppState.currentWindow.position;
        ConcurrentHashMap<Integer, Device> defaultDevices = PreviewFragment.devices;
        if (defaultDevices != null) {
            Device mDevice = defaultDevices.get(windowPos);
            if (mDevice != null) {
                playControls.setStreamType(mDevice.previewStream);
            } else {
                playControls.setStreamType(1);
            }
        }

    }

    /**
     * Swaps the tasks of two windows, so a task follows the window its device moved to. A missing
     * task is swapped as a null value, which scheduleSnapshot treats as no task.
     */
    private void swapSnapshotTasks(int dragPos, int targetPos) {
        TimerTask dragTask = snapshotTasks.get(dragPos);
        TimerTask targetTask = snapshotTasks.get(targetPos);
        snapshotTasks.put(dragPos, targetTask);
        snapshotTasks.put(targetPos, dragTask);
    }


    /**
     * Reads a named group's autoPlay and window count; a count below 1 becomes 4.
     */
    private void loadDeviceSettings(String name) {
        autoPlay = AppSettings.getInstance(getActivity()).readAutoPlay(name);
        windowCount = AppSettings.getInstance(getActivity()).readWindowCount(name);
        if (windowCount < 1) {
            windowCount = 4;
        }
    }

    /**
     * The icon shows only when the window is flagged as recording, has a core in state 2, and
     * still has a device. Every other case removes it.
     */
    private void updateRecordIcon(int position) {
        if (recordIconFlags.get(position)) {
            PlayerCore core = playerCores.get(position);
            if (core != null) {
                if (core.PlayCoreGetCameraPlayerState() == 2 &&
                        devices.get(position) != null) {
                    addDevRecordIcon(position);
                } else {
                    removeDevRecordIcon(position);
                }
            } else {
                removeDevRecordIcon(position);
            }
        } else {
            removeDevRecordIcon(position);
        }
    }

    /**
     * displayMode 1 selects channel 1, which getPlayView fits to center; every other value selects
     * 0. In DigitalZoom mode the attacher is rebuilt on the current image.
     */
    public void setDisplayMode(int displayMode) {
        if (displayMode == 1) {
            scaleMode = 1;
            playControls.setScaleMode(1);
        } else {
            scaleMode = 0;
            playControls.setScaleMode(0);
        }
        // The choice is stored under key 0 of scaleModes.
        scaleModes.put(0, scaleMode);
        // In digital zoom, the cell is expected to hold a ViewGroup whose first child is a
        // MyImageView. The attacher is rebuilt on that view so the new scale mode applies.
        if (mode == WindowMode.DigitalZoom) {
            RelativeLayout rl = (RelativeLayout) grid.getPageView(AppState.currentWindow.position);
            ViewGroup vp = (ViewGroup) rl.getChildAt(0);
            if (getDisplayMode() == 0) {
                zoomView = new PhotoViewAttacher(
                        (MyImageView) vp.getChildAt(0), 0);
            } else {
                zoomView = new PhotoViewAttacher(
                        (MyImageView) vp.getChildAt(0), 1);
            }
        }
        // getPlayView applies the new scale type to every window that has a core.
        for (Integer key : playerCores.keySet()) {
            getPlayView(key);
        }
    }

    public void setSecondMenuLayout(RelativeLayout relativeLayout) {
        this.secondMenuLayout = relativeLayout;

    }

    /**
     * Needs setPlayLayout and setSecondMenuLayout to have supplied their layouts first. Entering
     * hides the title bar, the bottom buttons and both side panels, and stretches the grid to the
     * full screen height. Leaving restores the side panels as BottomMenuPanel last recorded them.
     */
    public void switchFullScreen(boolean enterFullScreen) {
        final RelativeLayout titleLayout = (RelativeLayout) getActivity().findViewById(
                R.id.rl_title_main);
        final LinearLayout bottomLayout = (LinearLayout) getActivity().findViewById(
                R.id.ll_btns_vertical_main);
        final LinearLayout rlPreviewDev = (LinearLayout) getActivity().findViewById(
                R.id.rl_preview_dev);
        final LinearLayout rlCloud = (LinearLayout) getActivity().findViewById(
                R.id.rl_cloud);

        FrameLayout.LayoutParams llParam = (FrameLayout.LayoutParams) playLayout
                .getLayoutParams();
        RelativeLayout rl = (RelativeLayout) playLayout.getChildAt(0);
        if (enterFullScreen) {

            rl.setGravity(Gravity.CENTER_HORIZONTAL);
            secondaryPlayControls.changeWindowCount(pageController.getPageSize());
            RelativeLayout.LayoutParams mlayoutParams = (RelativeLayout.LayoutParams) grid
                    .getLayoutParams();
            mlayoutParams.height = AppState.screenHeight;
            grid.setLayoutParams(mlayoutParams);
            titleLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            rlPreviewDev.setVisibility(View.GONE);
            rlCloud.setVisibility(View.GONE);
            playLayout.setLayoutParams(llParam);
            verticalMenu.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
            setBackgroundState(playLayout, true, true);
            setBackgroundState(indicatorLayout, true, true);
            rl.setBackgroundColor(Color.parseColor("#322D28"));
            // Alpha 100 out of 255 makes the bar translucent over the video.
            rl.getBackground().setAlpha(100);
            secondMenuLayout.setBackgroundColor(Color.TRANSPARENT);
            setAboveLayout(indicatorLayout, false);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) secondMenuLayout
                    .getLayoutParams();
            mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            secondMenuLayout.setVisibility(View.GONE);
            bottomMenu.dismissPopup();
        } else {

            rl.setGravity(Gravity.LEFT);
            // Each mode updates its own control bar: the vertical one in full screen, playControls
            // outside it.
            playControls.changeWindowCount(pageController.getPageSize());
            titleLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            if (BottomMenuPanel.wasDeviceListShown) {
                rlPreviewDev.setVisibility(View.VISIBLE);
            } else {
                rlPreviewDev.setVisibility(View.GONE);
            }
            if (BottomMenuPanel.wasPtzPanelShown) {
                rlCloud.setVisibility(View.VISIBLE);
            } else {
                rlCloud.setVisibility(View.GONE);
            }

            if (!BottomMenuPanel.wasPtzPanelShown && !BottomMenuPanel.wasDeviceListShown) {
                playLayout.setLayoutParams(llParam);
            } else {
                playLayout.setLayoutParams(llParam);
            }
            verticalMenu.setVisibility(View.GONE);
            playLayout.setBackgroundColor(Color.WHITE);
            indicatorLayout.setBackgroundColor(Color.parseColor("#CACDCF"));
            rl.setBackgroundColor(Color.WHITE);
            setAboveLayout(indicatorLayout, true);

        }
    }

    /**
     * Returns the overlay layout (id rl) inside the absolute window's cell, or null when the cell
     * is missing. A failed cast is caught and also returns null.
     */
    public RelativeLayout getCellLayout(int position) {
        RelativeLayout relativeLayout = null;
        try {
            RelativeLayout vp = (RelativeLayout) grid.getPageView(position);
            if (vp == null) {
                return null;
            }
            relativeLayout = (RelativeLayout) vp.findViewById(R.id.rl);
        } catch (Exception e) {
            e.printStackTrace();
            relativeLayout = null;
        }
        return relativeLayout;
    }

    /**
     * Wires click, drag, touch and page callbacks on the grid. The drag listener brackets each
     * drag with updating, which pauses the poller and message 0.
     */
    private void initListeners() {
        menuIcon.setOnClickListener(this);
        deviceIcon.setOnClickListener(this);
        grid
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ViewGroup parent, int page, int curPos, int position)
                    {
                        onWindowClick(parent, page, curPos, position);
                    }
                });
        grid.setOnGestureDetectorListener(new DragDropGrid.DragGestureListener() {
            @Override
            public void onDeleteWindow(int windowPos) {
                deleteWindow(windowPos);
            }

            @Override
            public void onDragFinished() {
                updating = false;
                dragging = false;
            }

            @Override
            public void onDragStarted() {
                // updating and dragging stay set until onDragFinished; onTouchReleased clears only
                // dragging.
                updating = true;
                dragging = true;
            }

            @Override
            public void onWindowSwapped(int dragId, int targetId) {
                onWindowDragged(dragId, targetId);
            }

            @Override
            public void onTouchReleased() {
                if (dragging) {
                    dragging = false;
                }
                // Releasing after a PTZ scroll sends command 0.
                if (ptzActive) {
                    sendPtz((byte) 0);
                }
            }
        });
        // touchSlop and the other fields live on this single listener object and keep their values
        // between events.
        grid.setOnTouchListener(new View.OnTouchListener() {
            int expectedScrollX;
            boolean gestureConsumed;
            private int touchSlop;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                // The gesture detector sees events only in PTZ mode; outside it, any earlier
                // consumed flag is reset.
                if (isPtz()) {
                    if (gestureDetector != null) {
                        gestureConsumed = gestureDetector.onTouchEvent(event);
                    }
                } else {
                    if (gestureConsumed) {
                        gestureConsumed = false;
                    }
                }
                switch (action) {
                    case MotionEvent.ACTION_MOVE: {
                        Logger.info("parent ontouch move scrollX = " + expectedScrollX);
                    }
                    break;
                    // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
                    // listener, because Android delivers later events only when DOWN was consumed.
                    case MotionEvent.ACTION_DOWN:
                        Logger.info("parent ontouch down currentPage=" + grid.getCurrentPage());
                        return true;
                    // On release, any PTZ movement is stopped with command 0 and the direction
                    // arrows are hidden.
                    case MotionEvent.ACTION_UP:
                        Logger.info("parent ontouch up or cancel");
                        if (ptzActive) {
                            sendPtz((byte) 0);
                            ptzActive = false;
                        }
                        if (ptzView != null) {
                            ptzView.hideAll();
                        }
                        // In Other mode the grid snaps to a page. With a width of 1000, page 1 and
                        // a slop of 24: scrollX 1030 moves forward, 970 moves back, and 1010
                        // stays. targetPage starts from the grid's own current page.
                        if (!gestureConsumed && isOtherMode()) {
                            int scrollX = grid.getScrollX();
                            if (mode == WindowMode.Other) {
                                if (touchSlop == 0) {
                                    touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
                                }
                                expectedScrollX = currentPage * (grid.getMeasuredWidth());
                                int targetPage = grid.getCurrentPage();
                                if ((scrollX
                                        - expectedScrollX) >= touchSlop) {
                                    targetPage++;
                                } else if ((expectedScrollX - scrollX) >= touchSlop) {
                                    targetPage--;
                                }
                                grid.scrollToPage(targetPage, true);
                            }
                            return true;
                        }
                        return gestureConsumed;
                }
                return false;
            }

        });

        grid
                .setOnPageChangedListener(
                        new OnPageChangedListener() {

                            @Override
                            public void onPageChanged(PagedDragDropGrid parent, int newPageNumber,
                                                      int oldPageNumber) {
                                // newPageNumber is stored as the current page and oldPageNumber as
                                // previousPage, which startPlay and cancelPageTasks use as the far
                                // end of a scroll.
                                indicator.setCurrentPage(newPageNumber);
                                // In single-window mode, the page number is also the absolute
                                // window.
                                int windowNum = pageController.getPageSize();
                                if (windowNum == 1) {
                                    lastSinglePosition = newPageNumber;
                                }
                                currentPage = newPageNumber;
                                previousPage = oldPageNumber;
                                windowIndex = 0;
                                // The first window of the new page becomes selected, so page 2 of
                                // 4 selects window 8.
                                selectWindow((currentPage) * windowNum);
                                refreshStreamType();
                                // Cores and load tasks are prepared at once; playback starts only
                                // from message 837 below.
                                preparePlayers(windowNum, true);
                                refreshNeeded = true;
                                resetSpeedIfIdle((currentPage) * windowNum);
                                // The runnable carries the page it was made for, read back as
                                // priority. After 800 ms it posts 837 only if that page is still
                                // current, so a quick run of swipes starts only the page where
                                // they end.
                                uiHandler.postDelayed(new PriorityRunnable(newPageNumber) {

                                    @Override
                                    public void run() {
                                        if (currentPage == priority) {//是当前页
                                            pageChanged = true;
                                            pageScrolling = true;
                                            uiHandler.sendEmptyMessage(837);
                                        }
                                    }


                                }, 800);
                            }

                            @Override
                            public void onPageSelected(int newPageNumber) {
                                // The old page's range is taken before currentPage changes:
                                // leaving page 1 with 4 windows covers 4 to 7.
                                int windowNum = pageController.getPageSize();
                                int lastPage = currentPage;
                                int start = windowNum * lastPage;
                                int end = windowNum * (lastPage + 1);
                                currentPage = newPageNumber;
                                for (int i = start; i < end; i++) {
                                    if (playerCores.keySet().contains(i)) {
                                        final int position = i;
                                        // Each stop runs on executor and is skipped if the user is
                                        // back on the old page by the time it runs.
                                        executor.execute(new PriorityRunnable(lastPage) {
                                            @Override
                                            public void run() {
                                                if (priority != currentPage) {
                                                    stopCore(playerCores.get(position));
                                                }

                                            }
                                        });
                                    }
                                }
                                //停止原页视频

                            }

                        });
    }

    public void setPlayLayout(RelativeLayout relativelayout) {
        playLayout = relativelayout;

    }

    /**
     * Swaps everything keyed by the two absolute windows: cores in cellStore, snapshot tasks,
     * devices, cell views, light maps, stopped flags and both recording-flag maps.
     */
    protected void onWindowDragged(int startPos, int endPos) {
        cellStore.swapPlayers(startPos, endPos);
        swapSnapshotTasks(startPos, endPos);
        int windowNum = pageController.getPageSize();
        // The selection follows the dragged window. windowIndex is made relative to the current
        // page: page 1 with 4 windows and endPos 6 gives windowIndex 2.
        windowIndex = endPos
                - (currentPage) * windowNum;
        Logger.info("dragged=" + startPos + ";target = " + endPos + "mCurrentPos=" + windowIndex + "currentPage" + currentPage
                + "windowNum=" + windowNum);
        AppState.currentWindow = new WindowPosition(currentPage, windowIndex,
                endPos);
        Device dragDevice = devices.get(startPos);
        Device targetDevice = devices.get(endPos);
        // ConcurrentHashMap rejects null values, so an empty side is expressed by removing the
        // other key.
        if (targetDevice != null) {
            devices.put(startPos, targetDevice);
        } else {
            devices.remove(startPos);
        }
        if (dragDevice != null) {
            devices.put(endPos, dragDevice);
        } else {
            devices.remove(endPos);
        }
        swapWindows(startPos, endPos);

        // The light maps are touched only on the serial executor, after the commands queued before.
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int dragState = lightStates.get(startPos, 0);
                int targetState = lightStates.get(endPos, 0);
                lightStates.put(startPos, targetState);
                lightStates.put(endPos, dragState);
                int dragLight = lightSettings.get(startPos, 0);
                int targetLight = lightSettings.get(endPos, 0);
                lightSettings.put(startPos, targetLight);
                lightSettings.put(endPos, dragLight);
            }
        });

        // get with a default of false treats a window that was never flagged as not stopped.
        boolean dragStop = stoppedFlags.get(startPos, false);
        boolean targetStop = stoppedFlags.get(endPos, false);
        stoppedFlags.put(startPos, targetStop);
        stoppedFlags.put(endPos, dragStop);

        boolean dragRecord = BaseWindowFragment.recordIconFlagsGlobal.get(startPos, false);
        boolean targetRecord = BaseWindowFragment.recordIconFlagsGlobal.get(endPos, false);
        BaseWindowFragment.recordIconFlagsGlobal.put(startPos, targetRecord);
        BaseWindowFragment.recordIconFlagsGlobal.put(endPos, dragRecord);
        swapRecordFlags(startPos, endPos);
        grid.resetGridWithScroll(true);
        // Every cell was rebuilt by resetGridWithScroll, so getPlayView is called for each core to
        // re-register its layout in cellStore; the same loop follows every other grid
        // rebuild in this class.
        for (Integer key : playerCores.keySet()) {
            getPlayView(key);
        }
        this.selectedWindow = endPos;
        refreshNeeded = true;
    }

    /**
     * Sends a pan-tilt movement only when the current core's GetPlayerState() is 1, the same guard
     * sendPtz uses.
     */
    public void moveCamera(int deltaX, int deltaY) {
        if (currentCore != null) {
            if (currentCore.GetPlayerState() == 1) {
                currentCore.SetPtzEx(deltaX, deltaY);
            }
        }
    }

    /**
     * index is the selected window as an absolute index under the old page size: page 2 of 4 with
     * slot 1 gives 9. showPage keeps that window in view.
     */
    public void changeWindowNum(final int windowNum) {

        if (pageController == null)
            return;
        bottomMenu.setWindowCountIcons(windowNum);
        final int index = pageController.getPageSize() * currentPage + windowIndex;
        // PTZ and digital zoom rebuild at once without stopping players. Digital zoom needs a
        // single window, so any other count switches to Other and resets the zoom button.
        if (mode == WindowMode.PTZ || mode == WindowMode.DigitalZoom) {
            if (mode == WindowMode.DigitalZoom && windowNum != 1) {
                setWindowMode(WindowMode.Other);
                bottomMenu.digitalZoomButton
                        .setImageResource(R.drawable.selector_bottom_dzoom);
            }
            pageController.showPage(windowNum, index, false, true, -1);
        } else {
            // Otherwise, each existing core with a key from 0 to size minus 1 is stopped on
            // executor. During a double-tap switch the selected window's core is kept.
            int playerSize = playerCores.size();
            for (int i = 0; i < playerSize; i++) {
                final int position = i;
                PlayerCore core = playerCores.get(i);
                if (switchingPage) {
                    if (core != null && !core.isStop && index != position) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                playerCores.get(position).Stop();
                            }
                        });
                    }
                } else {
                    if (core != null && !core.isStop) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                playerCores.get(position).Stop();
                            }
                        });
                    }

                }
            }

            // The page is rebuilt 300 ms later, after the stops have been queued.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pageController.showPage(windowNum, index, false, true, -1);
                }
            }, 300);

        }

    }

    public LightMode getLightMode() {
        return lightMode;
    }

    /**
     * Replaces the static device map with a named group's saved map. With nothing saved, devices
     * keeps whatever the caller left in it.
     */
    private void loadDevices(String name) {

        Object devicesObject = AppSettings.getInstance(getActivity())
                .readObject(AppSettings.getInstance(getActivity()).devicesKeyFor(name));
        if (devicesObject != null) {
            devices = (ConcurrentHashMap<Integer, Device>) devicesObject;
        }
    }

    /**
     * Ready-state overlay: the recording status and icon go, the add icon appears, and the
     * progress and refresh icons are removed.
     */
    public void showReady(RelativeLayout relativeLayout, final int position, ImageView imageView) {
        int index = computeWindowIndex(position, false);
        if (recorderCores.indexOfKey(computeWindowIndex(position, false)) >= 0) {
            removeRecordStatus(position, false);
        }
        if (recordIconFlags.get(index)) {
            removeDevRecordIcon(index);
        }
        showAddIcon(position, relativeLayout);
        removeProgress(relativeLayout);
        removeRefreshIcon(relativeLayout, position);
    }

    /**
     * Restarts the players of the current page.
     */
    public void resumePlay() {

        // The core map is reloaded from cellStore; if there is none, nothing restarts.
        playerCores = cellStore.getPlayers();
        if (playerCores == null) {
            return;
        }
        playControls.setEnabled(true);
        secondaryPlayControls.setEnabled(true);

        // Stop flags are cleared for devices on every page, but only current-page cores are
        // restarted.
        Set<Integer> keys = devices.keySet();
        for (Integer k : keys) {
            Device device = devices.get(k);
            if (device != null) {
                device.setStop(false);
            }

        }
        int pageEnd = (pageController.getPageSize() * (currentPage + 1));
        int pageStart = pageController.getPageSize()
                * currentPage;
        for (Integer key : playerCores.keySet()) {
            if (key >= pageEnd) {
                continue;
            }
            if (key < pageStart) {
                continue;
            }
            PlayerCore core = playerCores.get(key);
            // Cores already in state 2 are left playing.
            if (core != null
                    && core
                    .PlayCoreGetCameraPlayerState() != 2) {
                Device device = devices.get(key);
                if (device != null) {

                    // Both branches replay the device. A core with a DeviceNo from an earlier run
                    // also has its audio closed and its voice flag cleared.
                    if (TextUtils.isEmpty(core.DeviceNo)) {
                        stoppedFlags.put(key, false);
                        playDevice(key, core, device, false);
                    } else {
                        stoppedFlags.put(key, false);
                        playDevice(key, core, device, false);
                        core.CloseAudio();
                        voiceOnFlags.put(computeWindowIndex(key, false), false);
                    }


                } else {
                    Logger.error("device=null");
                }
                updateControlState(key, device);
            }
        }

    }

    /**
     * position is absolute and curPos page-relative. The controls are reloaded only when the
     * clicked window differs from AppState.currentWindow; refreshNeeded is set in every case.
     */
    protected void onWindowClick(ViewGroup parent, int page, int curPos, final int position) {
        if (position >= maxWindows) {
            return;
        }
        currentCore = playerCores.get(position);
        if (currentCore == null) {
            setSpeedText(0, 0);
        }
        // The delete popup is offered only for a core that is not stopped (state 4) and has a
        // DeviceNo.
        if (currentCore != null
                && currentCore
                .PlayCoreGetCameraPlayerState() != 4
                && !TextUtils.isEmpty(currentCore.DeviceNo)) {
            grid.setIsPopDeleteView(true);
        } else {
            grid.setIsPopDeleteView(false);
        }
        windowIndex = curPos;
        WindowPosition windowPosition = new WindowPosition(page,
                curPos, position);
        if (!AppState.currentWindow.equals(windowPosition)) {
            selectWindow(position);
            updateStreamType();
            Device device = devices.get(position);
            // With no core or a stopped device, the voice, talk and recording buttons all show
            // off. Otherwise each one mirrors the core.
            if (currentCore == null || (device != null && device.isStop())) {
                playControls.setVoiceState(false);
                playControls.setPptActive(false);
                playControls.setRecordingState(false);
            } else if (currentCore != null) {
                if (currentCore.GetIsVoicePause()) {
                    playControls.setVoiceState(false);
                } else {
                    playControls.setVoiceState(true);
                }
                if (currentCore.GetIsPPT()) {
                    playControls.setPptActive(true);
                } else {
                    playControls.setPptActive(false);
                }
                if (currentCore.GetIsSnapVideo()) {
                    playControls.setRecordingState(true);
                } else {
                    playControls.setRecordingState(false);
                }
            }

        }
        refreshNeeded = true;
    }

    /**
     * Pressing sends a PTZ code and shows the pressed icon; releasing restores the icon and sends
     * 0. The two icon sets share codes: larger aperture 13, smaller aperture 14, larger focal
     * length 6, smaller 5, far focus 8, near focus 7.
     */
    public void onPtzButton(View v, boolean released) {
        switch (v.getId()) {
            case R.id.add_aperture:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_largaperture_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_largaperture_pre_blue, (byte) 13);
                }
                break;
            case R.id.add_focal_length:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_largefocallength_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_largefocallength_pre_blue, (byte) 6);
                }
                break;
            case R.id.add_focus:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_farfocus_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_farfocus_pre_blue, (byte) 8);
                }
                break;
            case R.id.iv_largaperture:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_largaperture_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_largaperture_pre, (byte) 13);
                }
                break;
            case R.id.iv_farfocus:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_farfocus_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_farfocus_pre, (byte) 8);
                }
                break;
            case R.id.iv_near_focus:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_nearfocus_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_nearfocus_pre, (byte) 7);
                }
                break;
            case R.id.iv_largefocallength:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_largefocallength_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_largefocallength_pre, (byte) 6);
                }

                break;
            case R.id.iv_samallaperture:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_samallaperture_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_samallaperture_pre, (byte) 14);
                }
                break;
            case R.id.iv_smallfocallength:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_smallfocallength_n, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_smallfocallength_pre, (byte) 5);
                }
                break;
            case R.id.reduce_aperture:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_samallaperture_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_samallaperture_pre_blue, (byte) 14);
                }
                break;
            case R.id.reduce_focus:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_nearfocus_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_nearfocus_pre_blue, (byte) 7);
                }

                break;
            case R.id.reduce_focal_length:
                if (released) {
                    onPtzPressed(v, R.drawable.live_btn_smallfocallength_white, (byte) 0);
                } else {
                    onPtzPressed(v, R.drawable.live_btn_smallfocallength_pre_blue, (byte) 5);
                }
                break;
            // Views not listed send 0 on release and nothing on press.
            default:
                if (released) {
                    sendPtz((byte) 0);
                }
                break;
        }

    }

    public void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    /**
     * Reads the stream type from the selected window's core, stores it in the device so later
     * reads agree, and shows it. Without channel info the stored type is shown; without a core or
     * a device, 1 is shown.
     */
    public void updateStreamType() {
        int index = AppState.currentWindow.position;
        PlayerCore playerCore = playerCores.get(index);
        ConcurrentHashMap<Integer, Device> defaultDevices = PreviewFragment.devices;
        if (defaultDevices != null) {
            Device device = defaultDevices.get(index);
            if (device != null) {
                if (playerCore != null) {
                    TDevNodeInfor tDevNodeInfor = playerCore.CameraQueryChInfo();
                    if (tDevNodeInfor != null) {
                        device.setPreviewStream(tDevNodeInfor.streamtype);
                        PreviewFragment.devices.put(index, device);
                        playControls.setStreamType(device.previewStream);
                    } else {
                        playControls.setStreamType(device.previewStream);
                    }

                } else {
                    playControls.setStreamType(1);
                }

            } else {
                playControls.setStreamType(1);
            }

        }

    }

    /**
     * Talk needs the current core in state 2. Starting talk pauses listening first, so the
     * window's voice flag and button show off; stopping talk leaves listening off.
     */
    public void toggleTalk() {//语音对讲

        if (currentCore == null) {
            return;
        }
        if (2 == currentCore
                .PlayCoreGetCameraPlayerState()) {
            if (!currentCore.GetIsPPT()) {
                boolean hasPermission = com.yanzhenjie.permission.AndPermission.hasPermissions(getActivity(),
                        Manifest.permission.RECORD_AUDIO);
                // As in capture, a missing microphone permission sets storagePermissionDenied, so
                // the pause and resume around the prompt leave playback running.
                if (!hasPermission) {
                    storagePermissionDenied = true;
                }
                com.qing.mvpart.util.DialogUtils.confirmAudio(getActivity(), new com.qing.mvpart.util.DialogUtils.ConfirmCallback(getActivity()) {
                    @Override
                    public void onConfirm() {
                        if (!currentCore.GetIsVoicePause()) {
                            pauseAudio(currentCore);
                            playControls.setVoiceState(false);
                            voiceOnFlags.put(
                                    computeWindowIndex(windowIndex, false), false);
                        }
                        currentCore.SetPPtMode(true);
                        currentCore.StartPPTAudio();


                    }

                });


            } else {
                currentCore.StopPPTAudio();
                playControls.setPptActive(false);
            }
        }
    }

    public boolean removeRefreshIcon(RelativeLayout relativeLayout, int position) {
        if (relativeLayout == null) {
            return false;
        }
        ImageView refreshIcon = (ImageView) relativeLayout.findViewById(R.id.refreshid);
        if (refreshIcon != null) {
            refreshIcon.setVisibility(View.GONE);
            relativeLayout.removeView(refreshIcon);
            return true;

        }
        return false;
    }

    /**
     * currentPage is read back from the grid, or 0 before the grid exists. numColumns has no
     * effect, because preparePlayers takes the size from pageController.
     */
    @Override
    public void onStarted(int numColumns) {
        currentPage = grid == null ? 0 : grid.getCurrentPage();
        Logger.info("onStarted currentPage=" + currentPage);
        long t1 = System.currentTimeMillis();
        preparePlayers(numColumns, true);
        Logger.info("test spend all=" + (System.currentTimeMillis() - t1));
    }

    /**
     * Only sets the flag; onCompleted adds ptzView to the selected cell on the next page build.
     */
    public void showPtzView() {
        ptzViewShown = true;
    }


    /**
     * An empty list leaves everything as it was. Otherwise devices fill windows from 0, voice
     * flags are cleared, stopped flags are reset, and page 0 is rebuilt.
     */
    public void replaceDevices(List<Device> deviceList) {
        if (deviceList.size() != 0) {
            devices.clear();
            voiceOnFlags.clear();

            for (int i = 0; i < deviceList.size(); i++) {
                Device device = deviceList.get(i);
                DeviceManager.getInstance().addDevice(device);

                devices.put(i, device);
                if (stoppedFlags.get(i)) {//复位停止后重新播放
                    stoppedFlags.put(i, false);
                }

            }
            pageController.showPage(pageController.getPageSize(), 0, true, true, -1);

            updateStreamType();
        }
    }

    /**
     * Sends a PTZ code at the speed from settings, and only while the current core's
     * GetPlayerState() is 1. Code 0 is what releases send.
     */
    public void sendPtz(byte cmd) {
        if (currentCore == null) {
            return;
        }
        if (currentCore.GetPlayerState() != 1) {
            return;
        }
        int speed = AppSettings.getInstance(getActivity()).getPtzSpeed();
        currentCore.SetPtz(cmd, speed);
        Logger.info("发送云台命令：" + cmd);
    }

    /**
     * Sends a preset command with its 1-based preset number, under the same guards as sendPtz(byte).
     */
    public void sendPtz(int cmd, int preset) {
        if (currentCore == null || currentCore.GetPlayerState() != 1) {
            return;
        }
        currentCore.SetPtzPreset(cmd, preset);
    }

    /**
     * Stopped overlay: the recording status and icon are removed, the image is blanked to black,
     * and the add icon is shown. Without a preview image in the cell, the method returns before
     * the icons change.
     */
    public void showStopped(RelativeLayout relativeLayout, int position) {
        if (recorderCores.indexOfKey(computeWindowIndex(position, false)) >= 0) {
            removeRecordStatus(position, true);
        }
        clearDevRecordIcon(computeWindowIndex(position, false));

        ImageView mImageView = (ImageView) relativeLayout.findViewById(R.id.preview_image_id);
        if (mImageView == null) {
            return;
        }
        mImageView.setBackgroundColor(getResources().getColor(R.color.black));
        mImageView.setImageBitmap(null);
        showAddIcon(position, relativeLayout);
        removeProgress(relativeLayout);
        removeRefreshIcon(relativeLayout, position);
    }

    /**
     * The icon changes only when the view is an ImageView; the command is sent either way.
     */
    public void onPtzPressed(View imageView, int iconRes, byte cmd) {
        if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageResource(iconRes);
        }
        sendPtz(cmd);
    }

    /**
     * Needs playLayout and secondMenuLayout supplied first. Landscape hides the title bar and the
     * second menu; portrait shows both, with the second menu at its dimension height. The grid is
     * rebuilt on the current page, scrollable only in Other mode.
     */
    @Override
    public void onLandscapeChanged(boolean landscape) {
        RelativeLayout rl = (RelativeLayout) playLayout.getChildAt(0);
        if (landscape) {
            container.setVisibility(View.GONE);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) secondMenuLayout
                    .getLayoutParams();
            mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            secondMenuLayout.setVisibility(View.GONE);
            bottomMenu.dismissPopup();
        } else {
            menuContainer.setVisibility(View.VISIBLE);
            secondMenuLayout.setVisibility(View.VISIBLE);
            verticalMenu.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            setAboveLayout(indicatorLayout, true);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) secondMenuLayout
                    .getLayoutParams();
            mParams.height = getResources().getDimensionPixelOffset(
                    R.dimen.second_menu_height);
            secondMenuLayout.setLayoutParams(mParams);
            verticalMenu.dismissPopup();
        }
        grid.setPendingPage(currentPage);
        if (isOtherMode()) {
            grid.resetGridWithScroll(true);
        } else {
            grid.resetGridWithScroll(false);
        }
        for (Integer key : playerCores.keySet()) {
            getPlayView(key);
        }
    }

    /**
     * Stores the mode, then opens the device list with a choiceMode argument of SINGLE, whatever
     * mode was passed. listMode 2 picks the channel list fragment; otherwise the device list is
     * shown and the preview panel's device icons are reset.
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
        // On a small screen, a full-screen layout is undone first.
        if (AppState.smallScreen) {
            container.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            indicatorLayout.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.VISIBLE);
            playControls.onExitFullScreen();
            secondaryPlayControls.onExitFullScreen();
        }
        BottomMenuPanel.isSidePanelHidden = false;
        BottomMenuPanel.isPtzPanelShown = false;
        BottomMenuPanel.isDeviceListShown = true;
        grid.setLayoutParams(grid.getLayoutParams());
        AppState.previewScale = BottomMenuPanel.getPreviewScale(getActivity());
        // The grid is invalidated with the current page kept as the pending page.
        grid.setPendingPage(currentPage);
        grid.invalidate();
        devicePanelLayout.setVisibility(View.VISIBLE);
        cloudLayout.setVisibility(View.GONE);
        BottomMenuPanel.showDevListButton
                .setImageResource(R.drawable.btn_live_view_device_pre);
        BottomMenuPanel.cloudButton
                .setImageResource(R.drawable.selector_bottom_cloud);
        if (2 == listMode) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            CollectChannelListFragment fragment = new CollectChannelListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("choiceMode", ChoiceMode.SINGLE);
            fragment.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.slide_to_left_slow,
                    R.anim.slide_to_left_slow,
                    R.anim.slide_from_right_slow,
                    R.anim.slide_from_right_slow);
            transaction.replace(R.id.ll_dev_list_fragment, fragment);
            transaction.commit();
            listMode = 2;
        } else {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            DeviceListFragment fragment = new DeviceListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("choiceMode", ChoiceMode.SINGLE);
            fragment.setArguments(bundle);
            transaction.setCustomAnimations(R.anim.slide_to_left_slow,
                    R.anim.slide_to_left_slow,
                    R.anim.slide_from_right_slow,
                    R.anim.slide_from_right_slow);
            transaction.replace(R.id.ll_dev_list_fragment, fragment);
            transaction.commit();
            previewDevFragment.resetDeviceIcons();
            listMode = 1;
        }

    }

    /**
     * Failure overlay with a refresh icon. For a window with a live device and a core, playback is
     * retried when the failure count is 0, 10, 40 or 120, and the count then grows. With 4 windows
     * a poll pass lasts about 700 ms, so retries come near 0, 7, 28 and 84 seconds, then stop
     * until a playing report deletes the count.
     */
    public void showFailed(RelativeLayout relativeLayout, final int position, ImageView imageView) {
        if (recorderCores.indexOfKey(computeWindowIndex(position, false)) >= 0) {
            removeRecordStatus(position, false);
        }
        clearDevRecordIcon(computeWindowIndex(position, false));
        removeProgress(relativeLayout);
        removeAddIcon(relativeLayout);
        showRefreshIcon(relativeLayout, position, true);
        int retryCount = retryCounts.get(position, 0);
        PlayerCore core = playerCores.get(position);
        Logger.debug("position=" + position + ";retryCount=" + retryCount);
        Device device = devices.get(position);
        // A removed or stopped device gets the overlay but no retry, and its count does not grow.
        if (device == null || device.isStop()) {
            return;
        }
        if (core != null) {
            if (retryCount == 0 || retryCount == 10 || retryCount == 40 || retryCount == 120) {
                startPlayTask(position, uiHandler, core, device);
            }
        }
        retryCount++;
        retryCounts.put(position, retryCount);
    }

    /**
     * 预览时窗口数量变化或者页面加载是调用
     */
    private void preparePlayers(int windowNum, boolean allClear) {
        // updating stays true for the whole method, so StateThread does not poll cores while they
        // are being created.
        updating = true;
        playerCores = cellStore.getPlayers();
        int playSize = playerCores.size();
        int deviceSize = devices.size();
        // The windowNum argument is replaced by the page controller's current size.
        windowNum = pageController.getPageSize();
        int pageEnd = windowNum * (currentPage + 1);
        Logger.info("playcore deviceSize" + deviceSize + "pcSize = " + playSize + "currentPage=" + currentPage + ";windows="
                + pageEnd);

        // In SINGLE mode only the selected window gets a core and a load task, and only if it has
        // a device but no core yet.
        if (choiceMode == ChoiceMode.SINGLE) {
            int singlePos = 0;
            if (windowNum == 1) {
                singlePos = lastSinglePosition;
            } else {
                singlePos = windowIndex
                        + (currentPage) * windowNum;
            }
            if (devices.get(singlePos) != null && playerCores.get(singlePos) == null) {
                playerCores.put(singlePos, new PlayerCore(getActivity()));
                playerTasks[singlePos] = new PlayerLoadTask(cellStore, singlePos,
                        cellStore.streamType, this);
                playerTasks[singlePos].loading = true;
                cellStore.handler.post(playerTasks[singlePos]);
            }
        } else {
            Integer[] tempKeys = new Integer[playerCores.keySet().size()];
            playerCores.keySet().toArray(tempKeys);
            Arrays.sort(tempKeys);
            // Every index below the current page's end is checked, earlier pages included: page 1
            // of 4 covers 0 to 7. Indices that already have a core are given a non-null one but no
            // new task.
            for (int i = 0; i < pageEnd; i++) {
                int key = -1;
                boolean contains = CommonUtils.containsValue(tempKeys, i);
                if (contains) {
                    key = i;
                }
                Logger.info("key =" + key + ";index=" + i);
                if (key >= 0) {
                    if (playerCores.get(i) == null) {
                        playerCores.put(i, new PlayerCore(getActivity()));
                    }
                } else {
                    Device targetDevice = devices.get(i);
                    if (targetDevice != null && targetDevice instanceof Device) {
                        if (playerCores.get(i) == null) {
                            playerCores.put(i, new PlayerCore(getActivity()));
                        }
                    } else {
                        continue;
                    }
                    // New cores for assigned windows get a PlayerLoadTask posted to
                    // cellStore.handler and marked loading, so cancelLoadTasks and cancelPageTasks
                    // can remove it.
                    playerTasks[i] = new PlayerLoadTask(cellStore, i, cellStore.streamType, this);
                    playerTasks[i].loading = true;
                    cellStore.handler.post(playerTasks[i]);
                    Logger.info("playcore add position=" + i);
                }
            }
            // Pending load tasks between currentPage and previousPage are cancelled after the cores
            // exist.
            cancelPageTasks(windowNum, currentPage, previousPage);

        }

        Logger.info("playcore.size=" + playerCores.size());
        updating = false;
    }

    public boolean removeProgress(RelativeLayout relativelayout) {
        if (relativelayout == null) {
            return false;
        }
        ProgressBar progressBar = (ProgressBar) relativelayout
                .findViewById(R.id.progressbarid);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            relativelayout.removeView(progressBar);
            return true;


        }
        return false;
    }

    /**
     * Adds a centred progress bar once per cell, sized a third of AppState.iconSize and halved for
     * a single window: 180 gives 60 px, or 30 px.
     */
    private void showProgress(int position, RelativeLayout relativelayout) {
        if (relativelayout == null) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) relativelayout.findViewById(R.id.progressbarid);
        if (progressBar == null) {
            progressBar = new ProgressBar(getActivity());
            progressBar.setId(R.id.progressbarid);

            RelativeLayout.LayoutParams mProgressParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            computeLayout(getActivity(), mProgressParams);
            mProgressParams.width = AppState.iconSize / 3;
            mProgressParams.height = AppState.iconSize / 3;
            if (pageController.getPageSize() == 1) {
                mProgressParams.width = mProgressParams.width / 2;
                mProgressParams.height = mProgressParams.height / 2;
            }
            mProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(mProgressParams);
            relativelayout.addView(progressBar);
        }
    }

    /**
     * Saves the devices, autoPlay and page size under a group name; loadDevices and
     * loadDeviceSettings read them back.
     */
    public void saveDeviceSettings(String name) {
        AppSettings.getInstance(getActivity()).saveFavorites(AppSettings.getInstance(getActivity()).serialize(devices), name);
        AppSettings.getInstance(getActivity()).saveAutoPlay(autoPlay, name);
        AppSettings.getInstance(getActivity()).saveWindowCount(pageController.getPageSize(), name);

    }

    /**
     * Does nothing for a window without a device.
     */
    void setDeviceStop(int position, boolean isStop) {
        Device mDevice = devices.get(position);
        if (mDevice != null) {
            mDevice.setStop(isStop);
        }
    }

    // 拍照
    private void scheduleSnapshot(final PlayerCore core, final int position,
                                  final Device device) {
        // An existing task for the window is kept, so each window has at most one. The task
        // captures the core and device given now, first runs after 30 s, and then repeats every 5
        // minutes at a fixed rate on the shared Timer.
        if (snapshotTasks.get(position) != null) {
            return;
        }
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each run waits 50 ms and does nothing once the fragment is detached. It takes a
                // picture only while the core is in state 2, into a folder named after the device
                // under sdcardPath, and only after the folder's old files were deleted
                // successfully.
                if (isAdded()) {
                    dataPath = sdcardPath
                            + "/" + getString(R.string.app_name) + "/.channels/"
                            + device.getDevicename() + "/";
                    FileUtil.makeDirs(dataPath);
                    int state = core.PlayCoreGetCameraPlayerState();
                    if (state != 2) {
                        return;
                    }
                    try {
                        boolean hasDeleted = FileUtil.deleteFilesIn(dataPath);
                        if (hasDeleted) {
                            core.SetAlbumPath(dataPath);
                            core.SetSnapPicture(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The Timer is created lazily, because stopAll cancels and drops it.
        if (timer == null) {
            timer = new Timer();
        }
        timer.scheduleAtFixedRate(task, 30 * 1000, 5 * 60 * 1000);

        snapshotTasks.put(position, task);
    }

    /**
     * The entry is removed before the task is cancelled, so scheduleSnapshot can make a new task
     * for the window.
     */
    private void cancelSnapshot(int position) {
        TimerTask snapshotTask = snapshotTasks.remove(position);
        if (snapshotTask != null) {
            snapshotTask.cancel();
        }
    }

    /**
     * Builds the alarm output dialog at the bottom, a quarter of the screen each way: 1920 by 1080
     * gives 480 by 270. lp.x is set to plus or minus an eleventh of the width depending on which
     * side panel is open, and lp.y to a twentieth of the height, or a tenth on small screens.
     */
    public void showAlarmOutputDialog(List<AlarmOutput> list) {

        LinearLayout contentView = (LinearLayout) getInflater().inflate(
                R.layout.alarmoutput_dialog, null);
        TextView title = (TextView) contentView
                .findViewById(R.id.tv_alarmoutput_dialog_title);
        title.setText(getString(R.string.alarm_output));
        ListView listView = (ListView) contentView.findViewById(R.id.listview_alarmoutput);
        setAlarmAdapter(listView, list);
        alarmDialog = new Dialog(getActivity(),
                R.style.CustomDialogTheme);
        alarmDialog.setContentView(contentView);

        // 设置window属性
        Window window = alarmDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置

        if (!AppState.smallScreen) {
            if (BottomMenuPanel.isDeviceListShown) {
                lp.x = AppState.screenWidth * 1 / 11;
                lp.y = AppState.screenHeight * 1 / 20;
            } else if (BottomMenuPanel.isPtzPanelShown) {
                lp.x = -AppState.screenWidth * 1 / 11;
                lp.y = AppState.screenHeight * 1 / 20;
            } else {
                lp.x = 0;
                lp.y = AppState.screenHeight * 1 / 20;
            }

        } else {
            lp.x = 0;
            lp.y = AppState.screenHeight * 1 / 10;
        }
        lp.width = AppState.screenWidth / 4;
        lp.height = AppState.screenHeight / 4;

        window.setAttributes(lp);
        alarmDialog.show();

    }

    /**
     * Called after a page build. When flagged, the PTZ overlay is moved into the selected cell at
     * the size of the cell's first child; it leaves its old parent first, because a view can have
     * only one parent. startPlay then starts the page.
     */
    @Override
    public void onCompleted(boolean stopped) {
        Logger.info("test onCompleted");

        if (ptzViewShown) {
            PlayCell cell = (PlayCell) grid.getPageView(computeWindowIndex(windowIndex, false));
            ViewGroup rl = (ViewGroup) cell.getChildAt(0);
            RelativeLayout.LayoutParams oldRp = (RelativeLayout.LayoutParams) rl.getLayoutParams();

            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rp.height = oldRp.height;
            rp.width = oldRp.width;
            ViewGroup parent = (ViewGroup) ptzView.getParent();
            if (parent != null) {
                parent.removeView(ptzView);
            }
            cell.addView(ptzView, rp);
        }
        startPlay();

    }

    /**
     * Ignored during a drag. All windows are emptied first. A non-empty name loads that group's
     * devices and settings, while the empty name keeps no devices and the current windowCount. The
     * page is then rebuilt at window 0 with that count.
     */
    public void switchDeviceGroup(String name) {
        if (dragging)
            return;
        voiceOnFlags.clear();
        devices.clear();
        autoPlay = false;
        reloadOnResume = false;
        memoryWarned = false;
        if (!"".equals(name)) {
            loadDevices(name);
            loadDeviceSettings(name);
        }
        pageController.showPage(windowCount, 0, true, true, -1);
        playControls.changeWindowCount(windowCount);
        secondaryPlayControls.changeWindowCount(windowCount);
        updateStreamType();
    }

    /**
     * state is the player state code (msg.arg1 from StateThread) and index is the absolute
     * window. The string returned is the label text; it is null when the cell is not built.
     */
    public String updateWindowState(Context con, int state, int index) {
        if (con == null) {
            return "con==null";
        }
        // message starts as the connect-failure text, which the default case keeps for unknown
        // codes.
        String message = con.getString(R.string.connect_fail);
        RelativeLayout relativeLayout = getCellLayout(index);
        if (relativeLayout == null) {
            return null;
        }
        ImageView mImageView = (ImageView) relativeLayout.findViewById(R.id.preview_image_id);
        switch (state) {
            case 2:
                // A playing window forgets its failure count, so a later failure retries at once.
                retryCounts.delete(index);
                message = con.getString(R.string.playing);
                removeAddIcon(relativeLayout);
                removeProgress(relativeLayout);
                removeRefreshIcon(relativeLayout, index);
                break;
            case 10:
                message = con.getString(R.string.buffering);
                showProgress(index, relativeLayout);
                removeAddIcon(relativeLayout);
                removeRefreshIcon(relativeLayout, index);
                break;
            case -101:
            case -102:
                message = con.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
                showErrorState(relativeLayout, index);
                break;
            case 4:
                message = con.getString(R.string.stop);
                showStopped(relativeLayout, index);
                break;
            case 1:
                // A window flagged by deleteWindow or stopAll shows the stopping text while it
                // connects.
                message = stoppedFlags.get(index, false) ? con.getString(R.string.preview_stopping) : con.getString(R.string.connecting);
                showConnecting(relativeLayout, index, mImageView);

                break;
            case 0:
                message = con.getString(R.string.ready);
                showReady(relativeLayout, index, mImageView);
                break;
            case 3:
            case -6150:
                message = con.getString(R.string.connect_fail);
                showFailed(relativeLayout, index, mImageView);
                break;
            case -151:
                message = con.getString(R.string.notSupportStream);
                showFailed(relativeLayout, index, mImageView);
                break;
            case -138:
                message = con.getString(R.string.Device_connect_limit);
                showFailed(relativeLayout, index, mImageView);
                break;
            case -9:
                message = con.getString(R.string.networkerro);
                showFailed(relativeLayout, index, mImageView);
                break;
            case -111:
                message = con.getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
                showErrorState(relativeLayout, index);
                break;
            // State 7 gives an empty message, and setWindowLabel then keeps any non-empty label
            // already shown.
            case 7:
                message = "";
                break;
            default:
                showFailed(relativeLayout, index, mImageView);
                break;
        }
        setWindowLabel(index, message, relativeLayout, state);
        return message;

    }

    /**
     * Swaps only the local recordIconFlags; onWindowDragged swaps the global map itself.
     */
    private void swapRecordFlags(int startPos, int endPos) {
        boolean startRecording = recordIconFlags.get(startPos, false);
        boolean endRecording = recordIconFlags.get(endPos, false);
        recordIconFlags.put(startPos, endRecording);
        recordIconFlags.put(endPos, startRecording);

    }

    public void playDevices(final List<Device> devicelist) {
        if (dragging)
            return;
        voiceOnFlags.clear();
        // A snapshot task keeps the device it was made for: a window given another device drops
        // it, and its next play makes one. A window that keeps its device is not replayed.
        for (Integer position : snapshotTasks.keySet().toArray(new Integer[0])) {
            Device device = position < devicelist.size() ? devicelist.get(position) : null;
            if (device == null || !device.equals(devices.get(position))) {
                cancelSnapshot(position);
            }
        }
        devices.clear();
        // The light maps are touched only on the serial executor, after the commands queued before.
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                lightSettings.clear();
                lightStates.clear();
            }
        });
        // autoPlay and memoryWarned reset with the new selection, and reloadOnResume false makes
        // the next onResume skip one rebuild.
        autoPlay = false;
        memoryWarned = false;
        reloadOnResume = false;

        for (int i = 0; i < devicelist.size(); i++) {
            final Device device = devicelist.get(i);
            // A null entry returns at once, leaving the later entries unassigned and the page not
            // rebuilt.
            if (device == null) return;
            device.setStop(false);
            DeviceManager.getInstance().addDevice(device);
            devices.put(i, device);
            if (stoppedFlags.get(i)) {//复位停止后重新播放
                stoppedFlags.put(i, false);
            }

        }
        // Record icons are checked against the new devices before page 0 is rebuilt.
        refreshRecordFlags();
        pageController
                .showPage(pageController.getPageSize(), 0, true, true,
                        -1);
        updateStreamType();

    }

    /**
     * With no device, the core is stopped in the background; with no activity or no core, nothing
     * happens. Otherwise a SleepThenPlayTask runs on playExecutor with the page size and
     * uiHandler.
     */
    public void startPlayTask(int index, Handler uiHandler, PlayerCore core, Device device) {
        if (device == null) {
            stopCoreAsync(core);
            return;
        }
        if (getActivity() == null || core == null) {
            return;
        }

        playExecutor.execute(new SleepThenPlayTask(this, pageController.getPageSize(), core, uiHandler, index, device));
    }

    /**
     * Like showFailed but without retry counting: no automatic retry is scheduled here, and the
     * refresh icon calls Play when tapped.
     */
    public void showErrorState(RelativeLayout relativeLayout, int position) {
        if (recorderCores.indexOfKey(computeWindowIndex(position, false)) >= 0) {
            removeRecordStatus(position, false);
        }
        clearDevRecordIcon(computeWindowIndex(position, false));
        removeProgress(relativeLayout);
        removeAddIcon(relativeLayout);
        showRefreshIcon(relativeLayout, position, true);

        if (recorderCores.indexOfKey(computeWindowIndex(position, false)) >= 0) {
            removeRecordStatus(position, false);
        }
    }

    /**
     * Connecting overlay: the progress bar goes in, and the refresh and add icons come out.
     */
    public void showConnecting(RelativeLayout relativeLayout, int position, ImageView imageView) {
        removeRefreshIcon(relativeLayout, position);
        showProgress(position, relativeLayout);
        removeAddIcon(relativeLayout);
    }

    public boolean removeAddIcon(RelativeLayout rl) {
        if (rl == null) {
            return false;
        }
        ImageView mImageView = (ImageView) rl.findViewById(R.id.adddeviceid);
        if (mImageView != null) {
            mImageView.setVisibility(View.GONE);
            rl.removeView(mImageView);
            return true;

        }
        return false;
    }

    /**
     * Added once per cell and tagged with the absolute window. A tap converts the tag back to
     * page-relative, so window 9 on page 2 of 4 becomes 1.
     */
    public void showAddIcon(int position, RelativeLayout relativeLayout) {
        if (relativeLayout == null) {
            return;
        }
        ImageView mImageView = (ImageView) relativeLayout.findViewById(R.id.adddeviceid);
        if (mImageView == null) {
            mImageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            computeLayout(getActivity(), mParams);
            mParams.width = AppState.iconSize / 3;
            mParams.height = AppState.iconSize / 3;
            // A single window halves the icon, as in showProgress.
            if (pageController.getPageSize() == 1) {
                mParams.width = mParams.width / 2;
                mParams.height = mParams.height / 2;
            }
            mParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mImageView.setId(R.id.adddeviceid);
            mImageView.setImageResource(R.drawable.selector_btn_addcam2);
            mImageView.setLayoutParams(mParams);
            mImageView.setTag(position);
            mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    int index = position - pageController.getPageSize() * currentPage;
                    onAddButtonClick(index);
                }
            });
            relativeLayout.addView(mImageView);
        }
    }

    /**
     * Added once per cell, and creating it also blacks out the preview image. When isAdd is true,
     * a tap calls Play directly on the window's current core, without touching the retry count.
     */
    private void showRefreshIcon(RelativeLayout relativeLayout, int position, boolean isAdd) {
        if (relativeLayout == null) {
            return;
        }
        ImageView mImageView = (ImageView) relativeLayout.findViewById(R.id.refreshid);
        if (mImageView == null) {
            mImageView = new ImageView(getActivity());

            mImageView.setId(R.id.refreshid);
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            computeLayout(getActivity(), mParams);
            mParams.width = AppState.iconSize / 3;
            mParams.height = AppState.iconSize / 3;
            if (pageController.getPageSize() == 1) {
                mParams.width = mParams.width / 2;
                mParams.height = mParams.height / 2;
            }
            mParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mImageView.setLayoutParams(mParams);
            mImageView.setImageResource(R.drawable.live_btn_reflash);
            mImageView.setTag(position);
            ImageView imagePreview = (ImageView) relativeLayout.findViewById(R.id.preview_image_id);

            if (imagePreview != null) {
                imagePreview.setImageResource(R.color.black);
            }
            if (isAdd) {
                mImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        PlayerCore core = playerCores.get(position);
                        if (core != null) {
                            core.Play();
                        }

                    }
                });
            }
            relativeLayout.addView(mImageView);
        }
    }

    /**
     * The label is the device_name TextView in the cell's parent, and windowLabels caches the last
     * text per window. No info or no device blanks it; empty info keeps a non-empty label; any
     * state other than 0 shows the name and the info.
     */
    public void setWindowLabel(int index, String info, RelativeLayout relativeLayout, int state) {
        TextView textView = (TextView) ((ViewGroup) relativeLayout.getParent()).findViewById(R.id.device_name);
        Device device = devices.get(index);
        String oldInfo = windowLabels.get(index);
        if (info == null || device == null) {
            textView.setText(" ");
            return;
        }
        if (!TextUtils.isEmpty(oldInfo) && TextUtils.isEmpty(info)) {
            return;
        }
        if (state != 0) {
            textView.setText(device.getDevicename() + "  " + info);
            windowLabels.put(index, info);
        } else {
            // State 0 shows the stop text after a mass stop or for a stopped device. Otherwise it
            // shows a single blank, written only when the cache does not already hold one.
            if (!autoPlay) {
                if (device.isStop()) {
                    textView.setText(device.getDevicename() + "  " + getString(R.string.stop));
                    windowLabels.put(index, getString(R.string.stop));
                } else {
                    if (!" ".equals(oldInfo)) {
                        textView.setText(" ");
                        windowLabels.put(index, " ");
                    }

                }

            } else {
                textView.setText(device.getDevicename() + "  " + getString(R.string.stop));
                windowLabels.put(index, getString(R.string.stop));
            }

        }

    }

    /**
     * The window counts as selected when it is lastSinglePosition in single-window mode, else the
     * absolute index of windowIndex. A null device disables the controls for any window. For the
     * selected window, the voice button goes off without a core or while paused, and the controls
     * are enabled only for a core that is not pausing with a device that is not stopped.
     */
    public void updateControlState(int position, Device device) {
        boolean isCurrent;
        if (pageController.getPageSize() == 1) {
            isCurrent = position == lastSinglePosition;
        } else {
            isCurrent = position == computeWindowIndex(windowIndex, false);
        }

        if (device == null) {
            playControls.setEnabled(false);
            playControls.setVoiceState(false);
            return;
        }
        if (isCurrent) {
            currentCore = playerCores.get(position);

            if (currentCore == null || currentCore.GetIsVoicePause()) {
                playControls.setVoiceState(false);
            } else {

                Logger.error("isstop=" + device.isStop());
            }
            if (currentCore == null || currentCore.IsPausing) {
                playControls.setEnabled(false);
            } else {
                if (!device.isStop()) {
                    playControls.setEnabled(true);
                }
            }

        }
    }

    /**
     * Sets up a core for a window and starts it through playOnWindow. fromDrag is true when called
     * from switchChannel, which keeps the window's voice flag; other callers reset it.
     */
    public void playDevice(final int position, final PlayerCore core, final Device device, boolean fromDrag) {
        if (device == null) {
            return;
        }
        core
                .SetAlbumPath(imageDir);
        core
                .SetVideoPath(videoDir);

        core.SetPlayModel(0);
        core.CloseAudio();
        if (!fromDrag) {

            voiceOnFlags.put(computeWindowIndex(position, false), false);
        }
        if (channelStates != null) {
            if (channelStates.size() != 0) {
                Set<Integer> keys = channelStates.keySet();
                for (Integer k : keys) {
                    if (position == k) {
                        int state = channelStates.get(k);
                        if (state == 0) {
                            voiceOnFlags.put(k, true);
                        } else {
                            voiceOnFlags.put(k, false);
                        }

                    }
                }
                channelStates.remove(position);
            }
        }

        // Without a play view, InitParam is not called and nothing starts.
        ImageView playView = getPlayView(position);
        if (playView == null) {
            return;
        }
        // InitParam takes the device's connection parameters, its preview stream and the view to
        // draw into.
        core
                .InitParam(device
                        .getPlaynode().connecParams, device.getPreviewStream(), playView);
        playOnWindow(core, position, device);
        // A fresh start on the selected window re-arms the smart-light query.
        if (position == selectedWindow) {
            refreshNeeded = true;
        }
    }

    /**
     * Keeps the screen on and shows the connecting overlay and label. A core not in state 2 is
     * stopped on executor and Play is then posted back to the UI thread, so Play follows the stop;
     * a core already playing is not restarted. When the cell is not built, it returns before
     * scheduling a snapshot.
     */
    private void playOnWindow(final PlayerCore core, final int position, final Device device) {
        getActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.info("play position=" + position);
        RelativeLayout relativeLayout = getCellLayout(position);
        if (relativeLayout == null) {
            return;
        }
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.preview_image_id);
        showConnecting(relativeLayout, position, imageView);
        setWindowLabel(position, getActivity().getString(R.string.connecting), relativeLayout,
                1);
        if (core != null && core
                .PlayCoreGetCameraPlayerState() != 2) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (!core.isStop) {
                        core.Stop();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("TAG001", "PLAY");
                            core.Play();
                        }
                    });

                }
            });
        }
        scheduleSnapshot(core, position, device);
    }

    /**
     * Rebuilds the adapter when forceRebuild is set or the column count changes, and recomputes
     * currentPage, windowIndex and the item count passed to PlayAdapter. A DigitalZoom grid always
     * has its zoom attacher rebuilt on targetPosition.
     */
    @Override
    public void onNumChanged(int oldNumColumns, int targetNumColumns, int targetPosition, boolean forceRebuild, boolean fromDrag, int itemCount) {
        if (forceRebuild || (gridAdapter != null && oldNumColumns != targetNumColumns)) {
            // Labels are cleared because every cell is rebuilt.
            windowLabels.clear();
            int targetPageItemCount;
            if (targetNumColumns == 1) {
                // For a single window, the data length is the highest assigned key plus one.
                int max = 0;
                Set<Integer> keys = devices.keySet();
                for (Integer k : keys) {
                    if (k > max) {
                        max = k;
                    }
                }
                int newDataLength = max + 1;
                // Entering single mode saves the old column count in windowsPerPage, with 0
                // counted as 4.
                if (oldNumColumns != targetNumColumns) {
                    if (oldNumColumns == 0) {
                        oldNumColumns = 4;
                    }
                    lastSinglePosition = targetPosition;
                    windowsPerPage = oldNumColumns;
                    targetPageItemCount = oldNumColumns * (currentPage + 1);
                    if (itemCount < 0) {
                        // Without an item count, the adapter keeps whole old pages for every
                        // device: old 4 windows, page 0 and keys up to 9 give 10 items, 3 pages,
                        // so 12.
                        if (newDataLength > targetPageItemCount) {
                            int remainder = newDataLength % oldNumColumns;
                            int pageCount = newDataLength / oldNumColumns;
                            if (remainder != 0) {
                                pageCount++;
                            }
                            /*
                             * 当单窗口视频数大于分屏时，保留单窗
                             * 口的最大值
                             */
                            targetPageItemCount = oldNumColumns * pageCount;
                        }
                    } else {
                        targetPageItemCount = itemCount;
                    }
                    windowIndex = 0;
                } else {
                    // Staying in single mode sizes the same way, by windowsPerPage.
                    lastSinglePosition = targetPosition;
                    if (itemCount < 0) {
                        int remainder = newDataLength % windowsPerPage;
                        int pageCount = newDataLength / windowsPerPage;
                        if (remainder != 0) {
                            pageCount++;
                        }
                        targetPageItemCount = windowsPerPage * pageCount;
                    } else {
                        targetPageItemCount = itemCount;
                    }
                }
                // With one window per page, the page number is the absolute window.
                currentPage = lastSinglePosition;
                if (targetPageItemCount > 64) {

                    targetPageItemCount = 64;
                }
                grid.setPendingPage(currentPage);
                AppState.currentWindow = new WindowPosition(
                        currentPage, windowIndex, targetPosition);
            } else {
                targetPageItemCount = itemCount;
            }
            // Between two multi-window sizes the selection comes from targetPosition: 9 with 4
            // columns gives page 2, slot 1.
            if (oldNumColumns != 1 && targetNumColumns != 1) {
                windowIndex = targetPosition % targetNumColumns;
                currentPage = targetPosition / targetNumColumns;
                grid.setPendingPage(currentPage);
                AppState.currentWindow = new WindowPosition(
                        currentPage, windowIndex, targetPosition);
                cancelLoadTasks(targetNumColumns);
            }
            // Leaving single mode derives the page and slot from lastSinglePosition, then sets it
            // to -1.
            if (oldNumColumns == 1 && targetNumColumns != 1) {
                windowIndex = lastSinglePosition % targetNumColumns;
                currentPage = lastSinglePosition / targetNumColumns;
                grid.setPendingPage(currentPage);
                AppState.currentWindow = new WindowPosition(
                        currentPage, windowIndex, targetPosition);
                lastSinglePosition = -1;
                // With no item count, the length is the larger of the old page end and the highest
                // key or target plus one, then divided by the new column count and rounded up.
                // Keys up to 9 with 4 columns give 10, then 3.
                int newDataLength = oldNumColumns * (currentPage + 1);
                int max = 0;
                Set<Integer> keys = devices.keySet();
                for (Integer k : keys) {
                    if (k > max) {
                        max = k;
                    }
                }
                max = targetPosition > max ? targetPosition : max;
                max++;
                if (targetPageItemCount < 0) {
                    if (max > newDataLength) {
                        newDataLength = max;
                    }
                } else {
                    newDataLength = targetPageItemCount;
                }
                if (newDataLength % targetNumColumns != 0) {
                    targetPageItemCount = newDataLength / targetNumColumns + 1;
                } else {
                    targetPageItemCount = newDataLength / targetNumColumns;
                }
                cancelLoadTasks(targetNumColumns);
            }
            Logger.info("onnumChanged mCurrentPos=" + windowIndex + ";currentPage=" + currentPage + "position=" + targetPosition);
            // A new PlayAdapter replaces the old one without touching the grid's scroll, and the
            // indicator is sized from its page count.
            gridAdapter = new PlayAdapter(getActivity(), pageController, grid,
                    devices, cellStore, this, fromDrag, targetPageItemCount);

            grid.setAdapterOnly(gridAdapter);
            indicator.setPageCount(gridAdapter.getPageCount(),
                    grid.getWidth());
            indicator.setCurrentPage(currentPage);

        }
        if (grid == null) {
            return;
        }
        // Other mode rebuilds with scrolling, while PTZ and digital zoom rebuild without it.
        // Digital zoom also attaches a new PhotoViewAttacher to the target window with the current
        // scale mode.
        if (mode == WindowMode.Other) {
            grid.resetGridWithScroll(true);
        } else if (mode == WindowMode.PTZ) {
            grid.resetGridWithScroll(false);
        } else if (mode == WindowMode.DigitalZoom) {
            grid.resetGridWithScroll(false);
            RelativeLayout relativeLayout = (RelativeLayout) grid.getPageView(targetPosition);
            ViewGroup vp = (ViewGroup) relativeLayout.getChildAt(0);
            if (scaleMode == 0) {
                zoomView = new PhotoViewAttacher(
                        (MyImageView) vp.getChildAt(0), 0);
            } else {
                zoomView = new PhotoViewAttacher(
                        (MyImageView) vp.getChildAt(0), 1);
            }
        }
        for (Integer key : playerCores.keySet()) {
            getPlayView(key);
        }
    }


    /**
     * Cancels pending load tasks of cores between two pages. With 4 windows, fromPage 2 and toPage
     * 1 cancel keys 4 to 7, and fromPage 1 and toPage 3 cancel 8 to 15; equal pages cancel
     * nothing. preparePlayers passes the new page as fromPage and the old one as toPage, so the
     * page just left is covered either way.
     */
    public void cancelPageTasks(int pageSize, int fromPage, int toPage) {
        // The 64-slot playerTasks array bounds the keys, so with more cores nothing is cancelled.
        if (playerCores.size() > 64)
            return;
        int offset = pageSize * (fromPage + 1);
        Integer[] keys = new Integer[playerCores.keySet().size()];
        playerCores.keySet().toArray(keys);
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            if (fromPage > toPage) {
                if (key < (pageSize * fromPage) && key >= (pageSize * toPage)) {
                    cellStore.cancelTask(key, playerTasks[key]);
                }
            } else if (key >= offset && key < (pageSize * (toPage + 1))) {
                cellStore.cancelTask(key, playerTasks[key]);
                Logger.info("clear playcore at =" + key);
            }
        }
    }

    /**
     * isStop true leaves devices unmarked and skips the page rebuild when message 291 arrives;
     * false marks every assigned device stopped.
     */
    public void stopAll(final boolean canReplay, final boolean isStop) {
        // Cancelling the shared Timer drops every window's snapshot task, and their entries go
        // with it. A new Timer is made on the next scheduleSnapshot.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        snapshotTasks.clear();
        // Any PTZ or digital zoom mode is left first.
        WindowMode mode = this.mode;
        if (mode != WindowMode.Other) {
            playControls.resetMode(mode);
        }
        getActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerCores = cellStore.getPlayers();
        // Recording stops and the voice and talk buttons reset on the calling thread before the
        // cores are stopped in the background.
        stopAllRecording();
        playControls.setVoiceState(false);
        playControls.setPptActive(false);
        secondaryPlayControls.setEnabled(false);
        if (playerCores == null) {
            return;
        }
        // The background runnable walks the device windows, not the core map, so a core without a
        // device is not stopped here.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                int i = 0;
                Set<Integer> keys = devices.keySet();
                for (Integer k : keys) {
                    if (!isStop) {
                        setDeviceStop(k, true);
                    }
                    PlayerCore core = playerCores.get(k);
                    if (core == null) {
                        continue;
                    }
                    i++;
                    queueStop(core);
                    if (autoPlay) {
                        // The flags are the UI thread's; this lands there before message 291.
                        final int key = k;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stoppedFlags.put(key, true);
                            }
                        });
                    }
                }
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                // canReplay: false makes message 291 clear the device assignments
                // as well.
                bundle.putBoolean("canReplay", canReplay);
                bundle.putBoolean("isStop", isStop);
                msg.arg1 = i;
                msg.setData(bundle);
                msg.what = 291;
                uiHandler.sendMessage(msg);
            }
        });

    }


    /**
     * Places the first device of the list in the selected window, or in lastSinglePosition in
     * single-window mode. A device already shown elsewhere is moved there by a drag swap;
     * otherwise the window's snapshot task is cancelled and the device stored. The list fragment
     * is replaced at the end.
     */
    public void addDevice(List<Device> deviceList) {
        if (dragging) {
            return;
        }
        voiceOnFlags.clear();
        // The light maps are touched only on the serial executor, after the commands queued before.
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                lightSettings.clear();
                lightStates.clear();
            }
        });
        memoryWarned = false;
        Device singleDevice = deviceList.get(0);
        if (singleDevice == null) {
            return;
        }
        DeviceManager.getInstance().addDevice(singleDevice);
        if (autoPlay) {
            devices.clear();
            autoPlay = false;
        }
        int position = 0;
        if (pageController.getPageSize() == 1) {
            position = lastSinglePosition;

        } else {
            position = windowIndex
                    + ((pageController.getPageSize()) * currentPage);
        }

        if (stoppedFlags.get(position)) {//复位停止后重新播放
            stoppedFlags.put(position, false);
        }
        // contains checks map values. k ends as the last key holding the device, because the loop
        // does not stop at a match.
        if (devices.contains(singleDevice)) {
            int k = 0;
            for (Integer integer : devices.keySet()) {
                if ((singleDevice.equals(devices.get(integer)))) {
                    k = integer;
                }
            }
            onWindowDragged(k, position);
        } else {
            cancelSnapshot(position);
            devices.put(position, singleDevice);
        }
        // After the swap the device is at position, so its stop flag can be cleared there.
        devices.get(position).setStop(false);
        Logger.info("device list.size = " + devices.size() + ";currentPage=" + currentPage + ";position=" + position);
        reloadOnResume = false;

        clearDevRecordIcon(position);
        pageController.showPage(pageController.getPageSize(), position, true, true, gridAdapter.getPageCount());
        playControls.setEnabled(true);
        updateStreamType();
        if (2 == listMode) {

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            CollectChannelListFragment fragment = new CollectChannelListFragment();
            transaction.replace(R.id.ll_dev_list_fragment, fragment);
            transaction.commit();
            listMode = 2;

        } else {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DeviceListFragment fragment = new DeviceListFragment();
            transaction.replace(R.id.ll_dev_list_fragment, fragment);
            transaction.commit();
        }

    }

    /**
     * Returns whether the mode changed. Changing mode drops the zoom attacher, and the grid
     * scrolls only in Other mode.
     */
    public boolean setWindowMode(WindowMode mode) {
        if (this.mode != mode) {
            Logger.info("cleanup before");
            if (zoomView != null) {
                zoomView.cleanup();//清除了zoomview
                zoomView = null;
            }

            Logger.info("cleanup after");
            this.mode = mode;
            grid.setScrollAble(mode == WindowMode.Other);
            return true;
        }
        return false;
    }

    public void setAlarmAdapter(ListView listView, List<AlarmOutput> data) {
        listView.setAdapter(new AlarmOutputAdapter(data, getActivity(), playControls));
    }

    /**
     * Results 0, 19, 151 and 138 from CameraSwitchChannel count as switched in place, so only the
     * stored stream and the control change; 151 also ends talk if it was on. Any other result
     * stops the core and replays it on the UI thread with the new stream. fromDrag true keeps the
     * voice flag, and needsResume is set when voice was on.
     */
    public void switchChannel(final PlayerCore core, final int cameraChannel, final int streamType, final int devicePosition) {
        final Device device = devices.get(devicePosition);
        int result = core.CameraSwitchChannel(cameraChannel, streamType);
        Log.i("PreviewFragment", "CameraSwitchChannel ret=" + result);
        if (result != 0 && 19 != result && 151 != result && 138 != result) {
            core.Stop();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    device.setPreviewStream(streamType);
                    devices.put(devicePosition, device);
                    playDevice(devicePosition, core, device, true);
                    playControls.setStreamType(streamType);
                    if (voiceOnFlags.get(devicePosition, false)) {//如果原来开启语音
                        needsResume = true;
                    }

                }
            });
        } else {
            if (151 == result && core.GetIsPPT()) {
                core.StopPPTAudio();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    device.setPreviewStream(streamType);
                    devices.put(devicePosition, device);

                    playControls.setStreamType(streamType);
                }
            });
        }

    }

    public void onLayoutShown(LinearLayout linearLayout) {

    }

    public void onLayoutHidden(LinearLayout linearLayout) {

    }

    /**
     * Parses the 1956 reply into 84-byte records; a trailing partial record is dropped, so 170
     * bytes give 2 records.
     */
    public void queryAlarmOutputs(PlayerCore core, byte[] request, final Handler handler) {
        alarmBytes = new ArrayList<>();
        alarmOutputs = new ArrayList<>();
        BaseWindowFragment.callCustomAsync(core, 1956, request,
                new LoadingDialog() {
                    @Override
                    public void onSuccess(Object object) {
                        super.onSuccess(object);
                        byte[] data = (byte[]) object;
                        for (int i = 0; i < data.length / 84; i++) {
                            byte[] bytes = new byte[84];
                            System.arraycopy(data, i * 84, bytes, 0, 84);
                            AlarmOutput alarmOutput = new AlarmOutput();
                            alarmOutput.index = bytes[0];
                            // Bytes 2 and 3 hold the flags little-endian: 0x34 then 0x12 give
                            // 0x1234.
                            alarmOutput.flags = (bytes[3] & 0xff) << 8 | (bytes[2] & 0xff);
                            // The name is bytes 4 to 67 up to the first zero, decoded with the
                            // platform charset. An empty name becomes the alarm output text plus
                            // the 1-based record number, and a name with no zero in its 64 bytes
                            // is left unset.
                            for (int j = 0; j < 64; j++) {
                                if (bytes[j + 4] != 0) {
                                    continue;
                                }
                                String alarmName = new String(bytes, 4, j);
                                if (alarmName.isEmpty()) {
                                    alarmName = PreviewFragment.this.getString(R.string.alarm_output) + (i + 1);
                                }
                                alarmOutput.setName(alarmName);
                                break;
                            }
                            alarmOutputs.add(alarmOutput);
                            alarmBytes.add(bytes);
                        }
                        // Result 1 goes to the loading handler before the dialog opens.
                        MessageUtil.sendResult(handler, 1);
                        showAlarmOutputDialog(alarmOutputs);


                    }
                });
    }

    /**
     * Builds an 84-byte record in the layout queryAlarmOutputs reads, with only the index and the
     * little-endian flags filled in. It is sent with command 1955 for the selected window when
     * something is playing; otherwise, or on a null reply, a failure toast is shown.
     */
    public void setAlarmOutput(AlarmOutput alarmOutput) {
        int position = AppState.currentWindow.position;
        PlayerCore core = playerCores.get(position);
        byte[] record = new byte[84];
        if (alarmOutput == null) {
            return;
        }
        record[0] = (byte) alarmOutput.getIndex();
        record[3] = (byte) ((alarmOutput.getFlags() & 0xff00) >> 8);
        record[2] = (byte) (alarmOutput.getFlags() & 0x00ff);
        if (isPlaying()) {
            BaseWindowFragment.callCustomAsync(core, 1955, record, new LoadingDialog() {
                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    byte[] result = (byte[]) object;
                    if (result == null) {
                        PreviewFragment.this.showToast(PreviewFragment.this.getString(R.string.alarm_output_setting_fail));
                    }

                }
            });

        } else {
            showToast(getString(R.string.alarm_output_setting_fail));
        }
    }

    public void setLightMode(LightMode mode) {
        this.lightMode = mode;
    }

    /**
     * Runs on the serial executor, one light command at a time after those queued earlier. When
     * nothing is playing, message 3 with arg1 0 sets the UI to off.
     */
    public void runLightCommand(final int command, final byte[] datas, final int pos,
                                final PlayerCore core) {
        ExecutorManager.getInstance().getSerialExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (!isPlaying()) {
                    Message message = Message.obtain();
                    message.what = 3;
                    message.arg1 = 0;
                    uiHandler.sendMessage(message);
                    return;
                }
                switch (command) {
                    // 1952 probes only windows whose lightStates value is 0. Bit 0 of the first
                    // reply byte tells whether the device has a smart light: if set, state becomes
                    // 1 and the mode is read; if not, state becomes 2 and the mode 0.
                    case 1952:
                        byte[] reply = null;
                        if (lightStates.get(pos, 0) == 0) {
                            reply = callCustomFunc(core, command, datas);
                        }
                        if (reply != null) {
                            int type = (reply[0] & 0x01);
                            if (type == 1) {
                                Logger.info("it is smartlight");
                                lightStates.put(pos, 1);
                                queryLightState(core, pos);

                            } else {
                                lightSettings.put(pos, 0);
                                lightStates.put(pos, 2);
                                if (selectedWindow == pos) {
                                    lightActive = false;
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.arg1 = lightSettings.get(selectedWindow, 0);
                                    uiHandler.sendMessage(message);
                                }
                                Logger.info("it is't smartlight");

                            }

                        } else {
                            // Without a fresh reply, the earlier result decides: state 1 reads the
                            // mode, state 2 reports the stored mode, and state 0 after a failed
                            // probe stays 0, so the next call probes again.
                            if (1 == lightStates.get(pos, 0)) {
                                queryLightState(core, pos);
                            } else if (2 == lightStates.get(pos, 0)) {
                                if (selectedWindow == pos) {
                                    lightActive = false;
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.arg1 = lightSettings.get(selectedWindow, 0);
                                    uiHandler.sendMessage(message);
                                    Logger.info("it is't smartlight");
                                }

                            } else {
                                lightStates.put(pos, 0);
                                if (selectedWindow == pos) {
                                    lightActive = false;
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.arg1 = lightSettings.get(selectedWindow, 0);
                                    uiHandler.sendMessage(message);
                                    Logger.info("it is't search fail!");
                                }

                            }

                        }
                        break;
                    // 1953 first reads the current settings with 1954, with the device's channel
                    // in byte 5. It copies bytes 1 to 4 into datas, which belongs to the caller
                    // and is changed here, then sends the command and reads the state back.
                    case 1953:
                        final int channelNo = devices.get(pos)
                                .getPlaynode().dev_ch_no;
                        final byte[] pData = new byte[20];
                        pData[5] = (byte) channelNo;
                        byte[] settings = callCustomFunc(core, 1954, pData);
                        if (settings == null) {
                            return;
                        }
                        datas[5] = (byte) channelNo;
                        datas[1] = settings[1];
                        datas[2] = settings[2];
                        datas[3] = settings[3];
                        datas[4] = settings[4];
                        byte[] data = callCustomFunc(core, command, datas);
                        if (data != null) {
                            queryLightState(core, pos);
                        } else {
                            if (selectedWindow == pos) {
                                Message message = Message.obtain();
                                message.what = 3;
                                message.arg1 = lightSettings.get(pos, 0);
                                uiHandler.sendMessage(message);
                            }
                        }

                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Targets selectedWindow. Does nothing when no device or no core exists at all, and sets the
     * UI to off when the selected window is empty.
     */
    public void sendLightCommand(final int command, final byte[] datas) {
        if (!devices.isEmpty() && !playerCores.isEmpty()) {
            final Device mDevice = devices.get(selectedWindow);
            if (mDevice != null) {
                final PlayerCore core = playerCores.get(selectedWindow);

                runLightCommand(command, datas, selectedWindow, core);
            } else
                playControls.onLightModeChanged(LightMode.SMARTLIGHT_OFF, false);
        }
    }

    /**
     * Reads the light mode with command 1954, with the channel in byte 5. For the selected window,
     * codes 0, 1 and 2 set lightMode and the stored setting and send message 3, while code 3 only
     * sets SMARTLIGHT_NUM. Other windows just store codes 0 to 2, and a failed read reports the
     * stored mode.
     */
    private void queryLightState(PlayerCore core, final int pos) {
        int channelNo = devices.get(pos).getPlaynode().dev_ch_no;
        final byte[] pData = new byte[20];
        pData[5] = (byte) channelNo;
        byte[] data = callCustomFunc(core, 1954, pData);
        if (data != null) {
            if (selectedWindow == pos) {
                lightActive = true;
                Message message = Message.obtain();
                switch (data[0]) {
                    case 0: {
                        setLightMode(LightMode.SMARTLIGHT_OFF);
                        lightSettings.put(selectedWindow, 0);
                        message.what = 3;
                        message.arg1 = 0;
                        uiHandler.sendMessage(message);
                    }
                    break;
                    case 1: {
                        setLightMode(LightMode.SMARTLIGHT_MANUAL);
                        lightSettings.put(selectedWindow, 1);
                        message.what = 3;
                        message.arg1 = 1;
                        uiHandler.sendMessage(message);
                    }
                    break;
                    case 2: {
                        setLightMode(LightMode.SMARTLIGHT_AUTO);
                        lightSettings.put(selectedWindow, 2);
                        message.what = 3;
                        message.arg1 = 2;
                        uiHandler.sendMessage(message);
                    }
                    break;
                    case 3:
                        setLightMode(LightMode.SMARTLIGHT_NUM);
                        break;
                }
            } else {
                switch (data[0]) {
                    case 0:
                        lightSettings.put(pos, 0);
                        break;
                    case 1:
                        lightSettings.put(pos, 1);
                        break;
                    case 2:
                        lightSettings.put(pos, 2);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (selectedWindow == pos) {
                lightActive = false;
                Message message = Message.obtain();
                message.what = 3;
                message.arg1 = lightSettings.get(pos, 0);
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Synchronized on the fragment, so calls made through this method never overlap.
     */
    private synchronized byte[] callCustomFunc(PlayerCore core, int command, byte[] pData) {

        return core.CallCustomFunc(command, pData);
    }

    /**
     * Handles message 1298. It maps a device's recording notice to a window by camera handle and
     * channel, stores the flag, and shows the icon only while that window plays (state 2).
     */
    public void onRecordStateChanged(final long cameraHandle, int iChannel, final boolean isRecording) {

        if (playerCores == null || playerCores.size() <= 0) {
            return;
        }
        int index = findWindow(cameraHandle, iChannel);
        if (index < 0) {
            return;
        }
        recordIconFlags.put(index, isRecording);
        Log.d("TAG21", "pCamera = " + cameraHandle + ",pos=" + index + "，iChNo = " + iChannel + ",isOpen = " + isRecording);

        if (isRecording) {
            if (playerCores.get(index).PlayCoreGetCameraPlayerState() == 2) {
                addDevRecordIcon(index);
            }
        } else {
            removeDevRecordIcon(index);
        }
    }

    /**
     * Returns the first window, in key iteration order, whose core uses this camera handle and
     * whose device has the same channel; windows sharing one connection are told apart by channel.
     * Returns -1 when none matches.
     */
    public int findWindow(long cameraHandle, int iChannel) {
        if (playerCores == null || playerCores.size() <= 0) {
            return -1;
        }
        for (Integer integer : playerCores.keySet()) {
            PlayerCore playCore = playerCores.get(integer);
            if (playCore == null) {
                continue;
            }

            if (cameraHandle == playCore.PCamera) {
                ConcurrentHashMap<Integer, Device> defaultDevices = PreviewFragment.devices;
                if (defaultDevices == null) {
                    continue;
                }
                Device mDevice = defaultDevices.get(integer);
                if (mDevice == null) {
                    continue;
                }
                int mChannel = mDevice.iChNo;
                if (iChannel == mChannel) {
                    return integer;
                }
            }
        }
        return -1;
    }

    /**
     * Polls the players while the fragment runs and posts message 0 per window. In Other mode each
     * pass reports the current page's windows 50 ms apart, sends message 1 and sleeps 500 ms, so 4
     * windows take about 700 ms per pass.
     */
    class StateThread implements Runnable {

        @Override
        public void run() {
            LinkedHashMap<Integer, PlayerCore> tempCores = new LinkedHashMap<>();
            // The identity check ends an older poller once onResume has started a new one.
            while (isRunning && stateChecker == this) {
                if (!updating && playerCores.size() != 0) {

                    WindowMode mode = PreviewFragment.this.mode;
                    // In PTZ and digital zoom only the current core is reported, with arg2 the
                    // absolute selected window. A core not in state 2 also sends 1638, which
                    // leaves that mode.
                    if (mode == WindowMode.PTZ || mode == WindowMode.DigitalZoom) {
                        PlayerCore core = currentCore;
                        if (core == null || core.PlayCoreGetCameraPlayerState() != 2) {
                            uiHandler.sendEmptyMessage(1638);
                            if (currentCore == null) {
                                continue;
                            }
                        }
                        {
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            msg.what = 0;
                            msg.arg1 = currentCore.PlayCoreGetCameraPlayerState();
                            msg.arg2 = currentPage
                                    * pageController.getPageSize() + windowIndex;
                            bundle.putInt("fps", currentCore.GetPlayFrameRate());
                            bundle.putInt("kbps", currentCore.GetFrameBitRate() / 8);
                            msg.setData(bundle);
                            uiHandler.sendMessage(msg);
                        }
                    } else {
                        // The cores are copied into a local map, so a change to playerCores during
                        // the pass does not disturb the iteration; the copy is cleared afterwards.
                        tempCores.putAll(playerCores);
                        boolean isAllNotPlaying = true;
                        for (Integer i : tempCores.keySet()) {

                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            msg.what = 0;
                            PlayerCore core = tempCores.get(i);
                            if (core == null) {
                                continue;
                            }
                            int windowNum = pageController.getPageSize();
                            int pageEnd = windowNum * (currentPage + 1);
                            // Only windows of the current page are reported.
                            if (i >= windowNum * (currentPage) && i < pageEnd) {
                                int state = core.PlayCoreGetCameraPlayerState();
                                msg.arg1 = state;
                                msg.arg2 = i;
                                bundle.putInt("fps", core.GetPlayFrameRate());
                                bundle.putInt("kbps", core.GetFrameBitRate() / 8);
                                msg.setData(bundle);
                                uiHandler.sendMessage(msg);
                                // Any window in a state other than 4 or 0, or an empty device map,
                                // marks the page as active, so message 1 keeps the controls
                                // enabled.
                                if (msg.arg1 != 4 && msg.arg1 != 0 || devices.isEmpty()) {
                                    isAllNotPlaying = false;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        uiHandler.sendMessage(Message.obtain(uiHandler, 1, Boolean.valueOf(isAllNotPlaying)));
                        tempCores.clear();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Logger.error("stateThread stop");
        }
    }

    /**
     * Handles gestures from the grid's detector, which receives events only in PTZ mode.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * A double tap switches between one window and the saved count, except in PTZ mode.
         * switchingPage is set only for the duration of the switch, so changeWindowNum keeps the
         * selected core running.
         */
        public void handleDoubleTap(MotionEvent ev) {
            Logger.info("onDoubleTap mCurrentPos" + windowIndex);
            currentCore = playerCores.get(computeWindowIndex(windowIndex, false));

            if (mode != WindowMode.PTZ) {
                switchingPage = true;
                if (pageController.getPageSize() != 1) {

                    playControls.changeWindowCount(1);
                    secondaryPlayControls.changeWindowCount(1);
                } else {
                    restoreWindowCount();

                }

                switchingPage = false;

            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            handleDoubleTap(ev);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            Logger.info("velocityX=" + velocityX);
            // With several windows a fling pages the grid; in single-window mode it is consumed.
            if (pageController.getPageSize() != 1) {
                return grid
                        .handleFling(velocityX);
            } else {

                Logger.info("Gesture velocityX=" + velocityX + ";velocityY");
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            Logger.info("distanceX=" + distanceX + ";distanceY=" + distanceY);
            // A one-finger scroll in PTZ mode drives the camera along its larger axis.
            // GestureDetector reports distance as previous minus current, so a finger moving right
            // gives distanceX of 0 or less and sends 12 with the right arrow; for example,
            // distanceX -8 and distanceY 3 pick horizontal and 12. Left sends 11, down 10, up 9.
            if (e1.getPointerCount() == 1 && mode == WindowMode.PTZ) {
                if (currentCore != null && 2 == currentCore
                        .PlayCoreGetCameraPlayerState()) {
                    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                        if (distanceX <= 0) {
                            sendPtz((byte) 12);
                            ptzView.show(PTZView.Direction.Right);
                            ptzView.hide(PTZView.Direction.Top);
                            ptzView.hide(PTZView.Direction.Left);
                            ptzView.hide(PTZView.Direction.Bottom);
                        } else {
                            sendPtz((byte) 11);
                            ptzView.show(PTZView.Direction.Left);
                            ptzView.hide(PTZView.Direction.Top);
                            ptzView.hide(PTZView.Direction.Right);
                            ptzView.hide(PTZView.Direction.Bottom);
                        }
                    } else {
                        if (distanceY <= 0) {
                            sendPtz((byte) 10);
                            ptzView.show(PTZView.Direction.Bottom);
                            ptzView.hide(PTZView.Direction.Top);
                            ptzView.hide(PTZView.Direction.Left);
                            ptzView.hide(PTZView.Direction.Right);
                        } else {
                            sendPtz((byte) 9);
                            ptzView.show(PTZView.Direction.Top);
                            ptzView.hide(PTZView.Direction.Bottom);
                            ptzView.hide(PTZView.Direction.Left);
                            ptzView.hide(PTZView.Direction.Right);
                        }
                    }

                }
                // ptzActive is set even when the core is not playing; the touch release sends 0
                // and clears it.
                ptzActive = true;
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {

            // Single taps are consumed with no action.
            Logger.info("onSingleTapConfirmed");
            return true;
        }


    }


}
