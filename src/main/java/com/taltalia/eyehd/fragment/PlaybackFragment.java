package com.taltalia.eyehd.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.PlayAdapter;
import app.common.AppState;
import app.common.ChoiceMode;
import app.listener.PlayListener;
import app.model.AlarmMessage;
import app.model.Device;
import app.model.PageController;

import com.Player.Core.PlayerCore;
import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;
import com.qing.mvpart.util.DialogUtils;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.VideoFileTimeUtils;
import com.taltalia.eyehd.widget.ScalePanel;
import com.taltalia.eyehd.widget.photoview.PhotoViewAttacher;
import com.taltalia.eyehd.widget.playwindow.OnItemClickListener;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback tab: searches the recordings of the checked channels (one window each) on their
 * devices, plays them and follows the time ruler. Picture mode shows each channel's saved pictures
 * instead.
 */
public class PlaybackFragment extends BaseWindowFragment implements PlayListener,
        ScalePanel.ValueChangeListener, View.OnClickListener {
    public static PlaybackFragment instance;
    /**
     * 1 shows the device list beside the windows, 2 the collected channels.
     */
    public static int listMode = 1;
    /**
     * Window index to device.
     */
    public static ConcurrentHashMap<Integer, Device> deviceMap = new ConcurrentHashMap<Integer, Device>();
    public static boolean isPictureMode = false;
    /**
     * Picture mode only: whether window 0-3 shows pictures, in which case it gets no core.
     */
    public static Map<Integer, Boolean> hasFilesMap = new HashMap<Integer, Boolean>();
    public static SparseBooleanArray windowOpened = new SparseBooleanArray();
    public static SparseBooleanArray windowPaused = new SparseBooleanArray();
    /**
     * True while a search runs; the bottom menu ignores taps then.
     */
    public static boolean isBusy = false;

    public Handler handler = new Handler();
    public TextView pictureButton;
    public TextView videoButton;
    private PlayBackBottomMenuPanel menuPanel;
    private PlaybackDevFrag devFrag;
    private ScalePanel scalePanel;
    private RelativeLayout titleLayout;
    private LinearLayout devLayout;
    /**
     * The selected window's picture is zoomed; it holds still meanwhile.
     */
    private boolean pictureZoom;
    /**
     * Where each window starts playing after a search: the range start, or the alarm's time.
     */
    private Calendar playFrom;
    private final SparseArray<List<TVideoFile>> recordFiles = new SparseArray<List<TVideoFile>>();
    /**
     * The file each window plays, set once its core was started on it.
     */
    private final SparseArray<TVideoFile> playingFiles = new SparseArray<TVideoFile>();
    /**
     * The last play time of each window, where it resumes after a stop.
     */
    private final SparseArray<Calendar> playTimes = new SparseArray<Calendar>();
    /**
     * Seconds into the file each window seeks to once it plays.
     */
    private final SparseIntArray seekOffsets = new SparseIntArray();
    private final SparseArray<File[]> pictures = new SparseArray<File[]>();
    private final SparseIntArray pictureIndex = new SparseIntArray();

    /**
     * Every second: seeks, labels and the ruler follow the playing windows; in picture mode every
     * three seconds each open, unpaused window shows its next picture.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPictureMode) {
                for (int i = 0; i < pictures.size(); i++) {
                    int window = pictures.keyAt(i);
                    if (!windowPaused.get(window) && !(pictureZoom && window == selectedWindow)) {
                        stepPicture(window, 1);
                    }
                }
            } else {
                followPlayback();
            }
            handler.postDelayed(this, isPictureMode ? 3000 : 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.fragment_playback, group, false);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_playback_title);
        devLayout = (LinearLayout) rootView.findViewById(R.id.rl_playback_dev);
        // The device pane takes a fifth of the width and the windows 3/4 of the height, as the
        // bottom menu sizes them when leaving full screen.
        devLayout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / 5;
        grid = (PagedDragDropGrid) rootView.findViewById(R.id.gv_windows);
        grid.getLayoutParams().height = AppState.screenHeight * 3 / 4;
        scalePanel = (ScalePanel) rootView.findViewById(R.id.scalePanel);
        scalePanel.setValueChangeListener(this);
        rootView.findViewById(R.id.scaleAdjustBtn).setOnClickListener(this);
        pictureButton = (TextView) rootView.findViewById(R.id.tv_playback_picture);
        videoButton = (TextView) rootView.findViewById(R.id.tv_playback_video);
        pictureButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        cellStore.clear();
        pageController = new PageController();
        pageController.setWindowCount(4);
        gridAdapter = new PlayAdapter(getActivity(), pageController, grid, deviceMap, cellStore, this, true, -1);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, int page, int position, int index) {
                currentPage = page;
                windowIndex = position;
                selectWindow(index);
                updateCoreState(index);
                playControls.onPauseChanged(windowPaused.get(index));
            }
        });
        // The panel and the device pane find this fragment as their parent.
        menuPanel = new PlayBackBottomMenuPanel();
        devFrag = new PlaybackDevFrag();
        getChildFragmentManager().beginTransaction()
                .add(R.id.menu_layout_container, menuPanel)
                .add(R.id.rl_playback_dev, devFrag)
                .commit();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }

    /**
     * Playback stops, keeping the windows' devices and recordings, whenever the tab leaves the
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
        stopAll(true, false);
    }

    /**
     * A channel handed over by an alarm plays from the alarm's time; otherwise every window plays
     * on from where it stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isHidden()) {
            return;
        }
        handler.post(ticker);
        if (!isPictureMode && !hasFilesMap.isEmpty()) {
            endPictureMode();
        }
        if (AppState.playbackAlarm != null) {
            AlarmMessage alarm = AppState.playbackAlarm;
            Device device = AppState.selectedDevices.get(0);
            AppState.playbackAlarm = null;
            AppState.selectedDevices.clear();
            // An alarm of a device that is not in the account has nothing to play.
            if (device != null) {
                stopAll(false, true);
                deviceMap.put(0, device);
                // Window 1 is selected, as a tap on it does, so that the ruler and the bar follow it.
                currentPage = 0;
                windowIndex = 0;
                selectWindow(0);
                Calendar time = Calendar.getInstance();
                time.setTime(CommonUtils.parseDate(alarm.getAlarm_time(), "yyyy-MM-dd HH:mm:ss"));
                Calendar begin = (Calendar) time.clone();
                Calendar end = (Calendar) time.clone();
                begin.add(Calendar.HOUR_OF_DAY, -1);
                end.add(Calendar.HOUR_OF_DAY, 1);
                search(begin, end, 255, time, Collections.singletonList(0));
            }
            return;
        }
        resumeAll();
    }

    /**
     * Plays every window with recordings from where it stopped, or from the search's start.
     */
    private void resumeAll() {
        for (int i = 0; i < recordFiles.size(); i++) {
            int window = recordFiles.keyAt(i);
            Calendar time = playTimes.get(window, playFrom);
            TVideoFile file = findFile(window, time);
            if (file != null) {
                playFile(window, file, time, playTimes.get(window) != null);
            }
        }
    }

    /**
     * Landscape is what the bottom menu sizes itself by.
     */
    @Override
    protected void onLandscapeChanged(boolean landscape) {
        AppState.isLandscape = landscape;
    }

    /**
     * An empty window's add button opens the device list for that one window.
     */
    @Override
    public void onAddButtonClick(int position) {
        windowIndex = position;
        selectWindow(computeWindowIndex(position, false));
        showDeviceList(ChoiceMode.SINGLE);
    }

    /**
     * The adapter was built: every window with a device gets a core.
     */
    @Override
    public void onStarted(int numColumns) {
        playerCores = cellStore.getPlayers();
        for (Integer key : deviceMap.keySet()) {
            if (playerCores.get(key) == null) {
                playerCores.put(key, new PlayerCore(getActivity()));
            }
        }
    }

    @Override
    public void onCompleted(boolean playbackMode) {
        refreshPlayingPreviews();
    }

    /**
     * The "Play" button of the device list: the checked channels take windows 0 on and play their
     * recordings between start and end.
     */
    public void applySearchResult(String start, String end, int channelType, List<Device> devices) {
        if (devices.isEmpty()) {
            showToastResource(R.string.select_chanel);
            return;
        }
        stopAll(false, true);
        List<Integer> windows = new ArrayList<Integer>();
        for (int i = 0; i < devices.size(); i++) {
            deviceMap.put(i, devices.get(i));
            windows.add(i);
        }
        search(toCalendar(start), toCalendar(end), channelType, null, windows);
    }

    /**
     * A channel picked for the selected empty window; the list goes back to multiple choice.
     */
    public void applyDeviceList(String start, String end, int channelType, List<Device> devices) {
        deviceMap.put(selectedWindow, devices.get(0));
        showDeviceList(ChoiceMode.MULTIPLE);
        search(toCalendar(start), toCalendar(end), channelType, null, Collections.singletonList(selectedWindow));
    }

    private static Calendar toCalendar(String text) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(CommonUtils.parseDateMinute(text));
        return calendar;
    }

    /**
     * Looks up the recordings of each window's channel between begin and end off the UI thread,
     * then draws them on the ruler and plays each window from `from` (null: begin).
     */
    private void search(final Calendar begin, final Calendar end, final int fileType, Calendar from,
                        final List<Integer> windows) {
        playFrom = from == null ? begin : from;
        isBusy = true;
        if (isPictureMode) {
            loadPictures();
        } else {
            rebuildGrid();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final SparseArray<List<TVideoFile>> found = new SparseArray<List<TVideoFile>>();
                for (int window : windows) {
                    Device device = deviceMap.get(window);
                    List<TVideoFile> files = playerClient.SearchRecFiles(device.getPlaynode().connecParams,
                            new Date_Time(begin.getTimeInMillis()), new Date_Time(end.getTimeInMillis()), fileType);
                    // null: the device refused the channel, so it has nothing to show.
                    found.put(window, files == null ? new ArrayList<TVideoFile>() : files);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRecords(found);
                    }
                });
            }
        });
    }

    private void showRecords(SparseArray<List<TVideoFile>> found) {
        isBusy = false;
        boolean none = true;
        for (int i = 0; i < found.size(); i++) {
            int window = found.keyAt(i);
            recordFiles.put(window, found.valueAt(i));
            TVideoFile file = findFile(window, playFrom);
            if (file != null) {
                none = false;
                if (!isPictureMode) {
                    playFile(window, file, playFrom, false);
                }
            }
        }
        if (none) {
            showToastResource(R.string.nodataerro);
        }
        List<TVideoFile> all = new ArrayList<TVideoFile>();
        for (int i = 0; i < recordFiles.size(); i++) {
            all.addAll(recordFiles.valueAt(i));
        }
        Collections.sort(all, new Comparator<TVideoFile>() {
            @Override
            public int compare(TVideoFile a, TVideoFile b) {
                return VideoFileTimeUtils.getStartCalendar(a).compareTo(VideoFileTimeUtils.getStartCalendar(b));
            }
        });
        scalePanel.setTimeData(all);
        scalePanel.setCalendar((Calendar) playFrom.clone());
    }

    /**
     * The window's first recording that ends after time, or null.
     */
    private TVideoFile findFile(int window, Calendar time) {
        List<TVideoFile> files = recordFiles.get(window);
        if (files != null) {
            for (TVideoFile file : files) {
                if (VideoFileTimeUtils.getEndCalendar(file).after(time)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Plays file in the window from time (its start if time is earlier). A stopped window resumes
     * on its core as it was set up; otherwise the core is stopped and set up for the file first.
     */
    private void playFile(int window, TVideoFile file, Calendar time, boolean resume) {
        PlayerCore core = playerCores.get(window);
        long skip = time.getTimeInMillis() - VideoFileTimeUtils.getStartCalendar(file).getTimeInMillis();
        seekOffsets.put(window, (int) Math.max(0, skip / 1000));
        windowPaused.put(window, false);
        if (resume) {
            playingFiles.put(window, file);
            executor.execute(new StopThenPlayTask(this, core, file));
        } else {
            // The ruler leaves the window alone until startPlayFile has the core on the new file.
            // The key stays, so followPlayback can call this while it walks the windows.
            playingFiles.put(window, null);
            executor.execute(new PrepareTask(this, core, handler, window, deviceMap.get(window), file));
        }
    }

    /**
     * Runs on the handler once PrepareTask has stopped the core.
     */
    public void startPlayFile(int windowIndex, PlayerCore core, Device device, TVideoFile file) {
        RelativeLayout layout = cellStore.getCellViews().get(windowIndex);
        if (layout == null) {
            return;
        }
        core.SetAlbumPath(imageDir);
        core.SetVideoPath(videoDir);
        // streamAll holds the playback stream (0 main, 1 sub) in its lowest bit.
        core.InitParam(device.getPlaynode().connecParams, device.getStreamAll() % 2,
                (ImageView) layout.findViewById(R.id.preview_image_id));
        core.Play(file);
        playingFiles.put(windowIndex, file);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void followPlayback() {
        for (int i = 0; i < playingFiles.size(); i++) {
            int window = playingFiles.keyAt(i);
            TVideoFile file = playingFiles.valueAt(i);
            if (file == null) {
                continue;
            }
            PlayerCore core = playerCores.get(window);
            int state = core.PlayCoreGetCameraPlayerState();
            setWindowLabel(window, stateText(core, state), cellStore.getCellViews().get(window), state);
            if (state != 2) {
                continue;
            }
            if (seekOffsets.indexOfKey(window) >= 0) {
                core.SeekFilePos(seekOffsets.get(window), 1);
                seekOffsets.delete(window);
                continue;
            }
            Calendar time = VideoFileTimeUtils.getStartCalendar(file);
            time.add(Calendar.MILLISECOND, core.GetCurrentPlayTime_Int());
            playTimes.put(window, time);
            // At the end of a file the window goes on with its next recording.
            if (!time.before(VideoFileTimeUtils.getEndCalendar(file))) {
                TVideoFile next = findFile(window, time);
                if (next != null) {
                    playFile(window, next, time, false);
                }
            }
            if (window == selectedWindow) {
                scalePanel.setCalendar((Calendar) time.clone());
                setSpeedText(core.GetPlayFrameRate(), core.GetFrameBitRate() / 8);
            }
        }
    }

    private String stateText(PlayerCore core, int state) {
        if (core.IsPausing || state == 6) {
            return getString(R.string.pause);
        }
        switch (state) {
            case 1:
                return getString(R.string.connecting);
            case 2:
                return getString(R.string.playing);
            case 4:
                return getString(R.string.stop);
            case 10:
                return getString(R.string.buffering);
            default:
                return getString(R.string.connect_fail);
        }
    }

    /**
     * Shows "device  info" above the window; state 0 (idle) blanks it.
     */
    public void setWindowLabel(int index, String info, RelativeLayout relativeLayout, int state) {
        Device device = deviceMap.get(index);
        String text = info == null || device == null || state == 0 ? " " : device.getDevicename() + "  " + info;
        if (relativeLayout == null || text.equals(windowLabels.get(index))) {
            return;
        }
        ((TextView) ((ViewGroup) relativeLayout.getParent()).findViewById(R.id.device_name)).setText(text);
        windowLabels.put(index, text);
    }

    /**
     * The ruler was dragged to calendar: every window plays from there.
     */
    @Override
    public void onDateChanged(Calendar calendar) {
        if (isPictureMode) {
            return;
        }
        Calendar time = (Calendar) calendar.clone();
        boolean recorded = false;
        for (int i = 0; i < recordFiles.size(); i++) {
            int window = recordFiles.keyAt(i);
            TVideoFile file = findFile(window, time);
            if (file != null) {
                recorded |= !VideoFileTimeUtils.getStartCalendar(file).after(time);
                playFile(window, file, time, false);
            }
        }
        if (!recorded) {
            showToastResource(R.string.nodataerro);
        }
    }

    /**
     * Only an interim value while the ruler moves; onDateChanged follows.
     */
    @Override
    public void onHourChanged(float hour) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_playback_picture:
                setPictureMode(true);
                break;
            case R.id.tv_playback_video:
                setPictureMode(false);
                break;
            case R.id.scaleAdjustBtn:
                // One ruler step is an hour, half an hour or five minutes.
                AppState.scaleRate = AppState.scaleRate == 1 ? 2 : AppState.scaleRate == 2 ? 12 : 1;
                scalePanel.updateOffsetFromTime();
                scalePanel.invalidate();
                break;
        }
    }

    /**
     * Rebuilds the windows with the current count, keeping each core on its window; the grid then
     * calls onCompleted.
     */
    private void rebuildGrid() {
        gridAdapter = new PlayAdapter(getActivity(), pageController, grid, deviceMap, cellStore, this, true, -1);
        grid.setAdapterOnly(gridAdapter);
        grid.resetGridWithScroll(false);
    }

    /**
     * Re-applies the labels, the selection and the pictures to the cells of a rebuilt grid.
     */
    public void refreshPlayingPreviews() {
        windowLabels.clear();
        selectWindow(selectedWindow);
        attachZoom();
        refreshWindows();
    }

    /**
     * A rebuild resets the cells' scale type, which a zoom attacher does not allow: the zoom is
     * attached anew to the selected window.
     */
    private void attachZoom() {
        if (zoomView != null) {
            zoomView.cleanup();
        }
        if (isDigitalZoom() || pictureZoom) {
            zoomView = new PhotoViewAttacher((ImageView) cellStore.getCellViews().get(selectedWindow)
                    .findViewById(R.id.preview_image_id));
        }
    }

    /**
     * Shows count windows per page, on the page of the selected window. Digital zoom follows
     * the selected window.
     */
    public void changeWindowNum(int count) {
        if (count > 1) {
            pictureZoom = false;
        }
        pageController.setWindowCount(count);
        currentPage = selectedWindow / count;
        windowIndex = selectedWindow % count;
        grid.setPendingPage(currentPage);
        rebuildGrid();
        attachZoom();
    }

    /**
     * Returns whether the mode changed. Any zoom attacher is cleaned up.
     */
    public boolean setWindowMode(WindowMode mode) {
        if (this.mode == mode) {
            return false;
        }
        if (zoomView != null) {
            zoomView.cleanup();
            zoomView = null;
        }
        this.mode = mode;
        return true;
    }

    /**
     * Full screen hides the app's title and tabs, this tab's title and the device pane.
     */
    public void setFullScreen(boolean fullScreen) {
        int visibility = fullScreen ? View.GONE : View.VISIBLE;
        getActivity().findViewById(R.id.rl_title_main).setVisibility(visibility);
        getActivity().findViewById(R.id.ll_btns_vertical_main).setVisibility(visibility);
        titleLayout.setVisibility(visibility);
        devLayout.setVisibility(fullScreen || PlayBackBottomMenuPanel.devListHidden ? View.GONE : View.VISIBLE);
    }

    public void capture() {
        if (!isPlaying() && !isReplaying()) {
            return;
        }
        DialogUtils.confirm(getActivity(), new DialogUtils.ConfirmCallback(getActivity()) {
            @Override
            public void onConfirm() {
                currentCore.SetAlbumPath(imageDir);
                currentCore.SetSnapPicture(true);
                showToast(formatString(getString(R.string.pic_saved), imageDir));
            }
        });
    }

    /**
     * Pauses or resumes the selected window: its recording, or its pictures.
     */
    public void togglePause(boolean force) {
        int window = selectedWindow;
        boolean pause = !windowPaused.get(window);
        if (isPictureMode) {
            if (!windowOpened.get(window)) {
                return;
            }
            windowPaused.put(window, pause);
            showPicture(window);
        } else {
            if (playingFiles.get(window) == null) {
                return;
            }
            PlayerCore core = playerCores.get(window);
            if (pause) {
                core.Pause();
            } else {
                core.Resume();
            }
            windowPaused.put(window, pause);
        }
        playControls.onPauseChanged(pause);
    }

    /**
     * Stops every window. keepDevices false also empties the windows; forget also drops the found
     * recordings, so nothing resumes.
     */
    public void stopAll(boolean keepDevices, boolean forget) {
        if (!isOtherMode()) {
            playControls.resetMode(mode);
        }
        for (Integer key : playerCores.keySet()) {
            stopRecordingIfNeeded(key);
            stopCoreAsync(playerCores.get(key));
        }
        playControls.setRecordingState(false);
        playControls.onPauseChanged(false);
        playingFiles.clear();
        seekOffsets.clear();
        windowPaused.clear();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (forget) {
            recordFiles.clear();
            playTimes.clear();
            scalePanel.setTimeData(null);
        }
        if (!keepDevices) {
            deviceMap.clear();
            cellStore.clear();
            if (isPictureMode) {
                loadPictures();
            } else {
                rebuildGrid();
            }
        }
    }

    private void showDeviceList(ChoiceMode choiceMode) {
        if (AppState.isFullScreen) {
            playControls.onExitFullScreen();
        }
        Fragment list = listMode == 2 ? new CollectChannelListFragment() : new DeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("choiceMode", choiceMode);
        list.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.ll_dev_list_fragment_playback, list).commit();
    }

    /**
     * Picture mode stops the recordings (they resume on the way back) and shows, in windows 0-3,
     * the pictures saved of each window's channel.
     */
    private void setPictureMode(boolean on) {
        if (on == isPictureMode) {
            return;
        }
        stopAll(true, false);
        isPictureMode = on;
        if (on) {
            devFrag.setTypeVisible(false);
            menuPanel.showReverseControls();
            loadPictures();
        } else {
            endPictureMode();
            resumeAll();
        }
    }

    /**
     * Back to the video controls; also run when MainActivity ended picture mode as the tab left.
     */
    private void endPictureMode() {
        devFrag.setTypeVisible(true);
        menuPanel.showNormalControls();
        pictures.clear();
        hasFilesMap.clear();
        windowOpened.clear();
        rebuildGrid();
    }

    /**
     * The pictures of a channel are those the preview saves in <app_name>/.channels/<device>/.
     */
    private void loadPictures() {
        pictures.clear();
        for (int i = 0; i < 4; i++) {
            Device device = deviceMap.get(i);
            File[] files = device == null ? null : new File(sdcardPath + "/" + getString(R.string.app_name)
                    + "/.channels/" + device.getDevicename()).listFiles();
            boolean opened = files != null && files.length > 0;
            if (opened) {
                Arrays.sort(files);
                pictures.put(i, files);
                pictureIndex.put(i, files.length - 1);
            }
            hasFilesMap.put(i, opened);
            windowOpened.put(i, opened);
        }
        rebuildGrid();
    }

    /**
     * Shows each window's current picture in its cell.
     */
    public void refreshWindows() {
        for (int i = 0; i < pictures.size(); i++) {
            showPicture(pictures.keyAt(i));
        }
    }

    private void showPicture(int window) {
        RelativeLayout layout = cellStore.getCellViews().get(window);
        if (layout == null) {
            return;
        }
        ((ImageView) layout.findViewById(R.id.preview_image_id)).setImageBitmap(
                BitmapFactory.decodeFile(pictures.get(window)[pictureIndex.get(window)].getPath()));
        boolean paused = windowPaused.get(window);
        setWindowLabel(window, getString(paused ? R.string.pause : R.string.playing), layout, paused ? 6 : 2);
    }

    private void stepPicture(int window, int step) {
        File[] files = pictures.get(window);
        if (files == null) {
            return;
        }
        pictureIndex.put(window, (pictureIndex.get(window) + step + files.length) % files.length);
        showPicture(window);
    }

    public void previousPicture() {
        stepPicture(selectedWindow, -1);
    }

    public void nextPicture() {
        stepPicture(selectedWindow, 1);
    }

    /**
     * The picture zoom, on the rebuilt cell layout of the selected window: the mode buttons hide
     * until it ends.
     */
    public void setZoomLayout(RelativeLayout layout) {
        pictureZoom = true;
        zoomView = new PhotoViewAttacher((ImageView) layout.findViewById(R.id.preview_image_id));
        pictureButton.setVisibility(View.GONE);
        videoButton.setVisibility(View.GONE);
    }
}
