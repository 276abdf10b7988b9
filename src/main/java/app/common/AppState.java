package app.common;

import app.model.AlarmMessage;
import app.model.Device;
import app.model.WindowPosition;

import java.util.ArrayList;

/**
 * App-wide state shared by the screens.
 */
public class AppState {

    // Screen, measured at each activity's start (screenWidth/screenHeight are swapped by the
    // play screens on orientation changes).
    public static int screenWidth;
    public static int screenHeight;
    public static int screenMinSize;
    public static int screenMaxSize;
    /** Reference size for icons and the PTZ pad: the longer screen side. */
    public static int screenSize;
    public static int x;
    public static int y;
    public static boolean isLandscape;
    public static boolean smallScreen;

    // Live and playback grids.
    /** Selected window of the live grid. */
    public static WindowPosition currentWindow = new WindowPosition(0, 0, 0);
    public static int cellMinSize;
    /** Smaller side of a play cell, the base of the icon sizes. */
    public static int iconSize;
    /** Screen y of the bottom of the live grid. */
    public static int gridBottom;
    public static boolean isFullScreen;
    public static double previewScale;
    public static double previewRatio;
    public static double screenRatio;
    public static double gridAspectRatio;
    public static boolean compactLayout;
    public static boolean wideLayout;
    public static boolean isLayoutLocked;
    public static boolean isLayoutReady;
    public static boolean isPreviewResized;
    public static boolean menuWidthInit;
    public static boolean usePanelPageWidth;
    /** Playback time ruler: ticks per hour. */
    public static int scaleRate = 1;
    /** Keeps the stop loop of the play screens running while cores wait to be stopped. */
    public static boolean stopLoopActive;

    // Main screen.
    public static boolean appRunning;
    public static boolean initialized;
    public static boolean loggedIn;
    public static boolean loginDone;
    public static boolean offlineMode;
    public static boolean streaming;
    /** Playback tab is the current page. */
    public static boolean playbackMode;
    public static boolean alarmMode;
    public static boolean showingMainPage;
    public static int previewPageIndex;
    public static int rightMenuSelected;
    public static int selectedMenuIndex;
    public static String tempDir;
    public static boolean mobileDataAccepted;
    public static boolean mobileDataAllowed;
    public static boolean mobileDataRejected;
    public static boolean sdkLogOpened;
    public static boolean needReGetAreaManager_Login;
    public static boolean needReGetVandersManager_LOGIN;

    // Preview.
    public static boolean previewActive;
    public static boolean firstLaunch;
    public static boolean demoMode;
    public static boolean resumeFlag;
    public static boolean refreshPending;
    public static boolean replayPending;
    public static boolean skipDeviceReload;
    /** Channels the preview loads on its next resume. */
    public static ArrayList<Device> pendingDevices;
    public static boolean previewFromDeviceList;
    /** Devices handed from the alarm screens to preview or playback. */
    public static ArrayList<Device> selectedDevices = new ArrayList<Device>();
    public static AlarmMessage playbackAlarm;
    public static boolean fromAlarm;
    public static boolean fromDeviceList;
    public static boolean autoPlay;
    public static boolean startPlaying;
    /** Saved playback search span. */
    public static String startTime;
    public static String endTime;
    /** Saved alarm search span. */
    public static String searchStartTime;
    public static String searchEndTime;

    // Device and alarm lists.
    /** One-shot: the next device or alarm list built reloads from the server. */
    public static boolean needAutoRefresh;
    public static boolean clearSelection;
    public static long lastRefreshTime;
    /** Group names kept by the local network search (none: keep all). */
    public static String[] filterNames = new String[0];
    public static String ungroupedName;
    public static String defaultAddress;
    public static int defaultPort;
    public static int defaultDomainPort;

    // Other pages.
    public static boolean alarmActive;
    public static boolean alarmVisible;
    public static boolean settingsChanged;
    public static boolean aboutShown;
    public static boolean cancelPassShowing;
    public static boolean isModifyingPassword;
    public static boolean isPassProtectSetting;
    public static boolean ptzPageOpened;
    public static boolean guideFromApp;
    public static boolean showingHelp;
    public static boolean mobileDownloadAllowed;
    public static boolean mobileDownloadRefused;
    public static boolean updateStopped;
}
