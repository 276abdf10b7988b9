/*
 * Runs the main screen: a left column of tabs swaps pages inside one content frame, beside a side
 * menu, a mobile-data prompt and exit and logout handling. There are six pages, or five after a
 * local login, which has no alarm page. onCreate measures the display and, when LoginManager
 * reports no connection, reconnects and logs in again with the saved credentials. It then builds
 * the views, shows the preview page and registers a connectivity receiver. Tab taps, side-menu
 * rows, switchPage and the showPreviewFragment and showPlaybackFragment entry points all reach
 * showFragment, which keeps a single page visible, while the static currentTab, the title and the
 * icon highlights are set beside it. Flags in AppState link this activity, the receiver and the
 * fragments.
 */
package com.taltalia.eyehd.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listener.callback.LoadingDialog;
import app.common.AppState;
import app.model.Device;
import app.model.LoginParams;
import app.core.sdk.exception.SdkException;

import com.getui.demo.d_2;
import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.fragment.AlarmFragment;
import com.taltalia.eyehd.fragment.BaseWindowFragment;
import com.taltalia.eyehd.fragment.CollectChannelListFragment;
import com.taltalia.eyehd.fragment.CollectPictureListFragment;
import com.taltalia.eyehd.fragment.ConfigFragment;
import com.taltalia.eyehd.fragment.DeviceListFragment;
import com.taltalia.eyehd.fragment.DeviceManagementFragment;
import com.taltalia.eyehd.fragment.FileManagerFragment;
import com.taltalia.eyehd.fragment.PlaybackFragment;
import com.taltalia.eyehd.fragment.PreviewFragment;
import com.taltalia.eyehd.service.GetPushAlarmService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.LoginManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.ServerConnector;
import com.taltalia.eyehd.widget.simplemenu.XMenu;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each tab view registers this activity as its click listener, so every tab tap arrives in
 * onClick.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The selected page's icon gets the app_left_bar_press background color and the others get
     * app_left_bar.
     */
    private ImageView settingIcon, previewIcon, playbackIcon, deviceIcon, alarmIcon, fileIcon;
    private LinearLayout tabButtonsLayout;
    private TextView titleView;
    private RelativeLayout previewTab, playbackTab, deviceTab, alarmTab, fileTab, configTab, titleBar;
    /**
     * Slot in pageFragments of the page now shown, written by showFragment; switchPage compares
     * against it, and it starts at 0, the preview slot.
     */
    private int currentIndex;
    // 1 preview, 2 playback, 3 device, 4 alarm, 5 file, 6 config
    public static int currentTab = 1;
    private FragmentManager fragmentManager;
    private Fragment currentFragment;
    private XMenu sideMenu;
    /**
     * At most one prompt exists at a time; the field is null whenever no prompt is open, because
     * every way of closing it clears the field.
     */
    private static Dialog mobileDataDialog;


    private BaseFrg previewFragment;
    private BaseFrg playbackFragment;
    private BaseFrg alarmFragment;
    private BaseFrg fileFragment;
    private BaseFrg configFragment;
    private BaseFrg deviceFragment;

    /**
     * List that refreshDevices hands to the preview page.
     */
    private List<Device> deviceList = new ArrayList<Device>();

    /**
     * Set in onCreate from the display size and used by initViews to scale the title bar and the
     * tab column.
     */
    public static int shortSide;
    public static int longSide;
    /**
     * One slot per page, in tab order: six slots, or five after a local login, where alarm is left
     * out so file is slot 3 and config slot 4. Slots start null, and showFragment fills each one
     * on its first use.
     */
    private BaseFrg[] pageFragments;

    /**
     * Shows the mobile-data prompt unless one is already open or the never-prompt setting is on.
     * The buttons answer through AppState flags that the connectivity receiver reads.
     */
    @SuppressLint("NewApi")
    public static void showMobileDataWarning(Context context) {
        if (mobileDataDialog == null) {
            if (!AppSettings.getInstance().isNeverPromptMobile()) {
                mobileDataDialog = new Dialog(context, R.style.MyDialog);
                View content = LayoutInflater.from(context).inflate(
                        R.layout.dialog_checkbox, null);
                TextView tv_content = (TextView) content.findViewById(R.id.tv_content);
                final CheckBox checkBox = (CheckBox) content.findViewById(R.id.cb_never_prompt);
                Button btn_negative = (Button) content.findViewById(R.id.negativeButton);
                Button btn_positive = (Button) content.findViewById(R.id.positiveButton);
                // The box is hidden and starts unchecked, so the never-prompt setting is only
                // written if something checks it in code.
                checkBox.setVisibility(View.GONE);
                tv_content.setText(R.string.network_to_mobile_warning);
                checkBox.setChecked(false);
                btn_negative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Declining only records the refusal; mobileDataAccepted stays false.
                        AppState.mobileDataRejected = true;
                        if (checkBox.isChecked()) {
                            AppSettings.getInstance().setNeverPromptMobile(true);
                        }
                        mobileDataDialog.dismiss();
                        mobileDataDialog = null;
                    }
                });
                btn_positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Accepting sets both flags; the receiver then skips the prompt until a
                        // Wi-Fi connection clears mobileDataAccepted.
                        AppState.mobileDataAccepted = true;
                        AppState.mobileDataAllowed = true;
                        if (checkBox.isChecked()) {
                            AppSettings.getInstance().setNeverPromptMobile(true);
                        }
                        mobileDataDialog.dismiss();
                        mobileDataDialog = null;
                    }
                });
                // Touching outside does not close the prompt. Back closes it and answers nothing, so
                // a later switch to mobile data prompts again.
                mobileDataDialog.setCanceledOnTouchOutside(false);
                mobileDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mobileDataDialog = null;
                    }
                });
                mobileDataDialog.setContentView(content);
                mobileDataDialog.show();
            }
        }
    }

    /**
     * Puts up the preview page at startup. It needs initViews to have run first, because it uses
     * pageFragments and titleView.
     */
    private void initPreview() {
        AppState.previewPageIndex = 0;
        // The fragmentManager field must be set before showFragment, which begins its transaction
        // on it.
        fragmentManager = getSupportFragmentManager();

        currentTab = 1;
        showFragment(0, new PreviewFragment());
        currentFragment = pageFragments[0];
        titleView.setText(R.string.real_preview_menu);
        previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
    }

    /**
     * Asks for exit confirmation through confirmExit. Whether the callback reports success or
     * error, the app leaves the same way: it stops the push alarm service, turns off auto-login,
     * password memory and required login, removes the notification and finishes.
     */
    private void exitApp() {

        confirmExit(new LoadingDialog(MainActivity.this) {
            @Override
            public void onError(Object response) {
                Intent intent = new Intent(MainActivity.this, GetPushAlarmService.class);
                MainActivity.this.stopService(intent);
                // Unlike logout in switchPage, exit leaves loginRequired false.
                sessionManager = AppSettings.getInstance(MainActivity.this.getApplicationContext());
                sessionManager.setAutoLogin(false);
                sessionManager.setRememberPassword(false);
                sessionManager.setLoginRequired(false);
                NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification posted with id 1; logout cancels the same id.
                manager.cancel(1);
                MainActivity.this.finish();
            }

            @Override
            public void onSuccess(Object response) {

                Intent intent = new Intent(MainActivity.this, GetPushAlarmService.class);
                MainActivity.this.stopService(intent);
                sessionManager = AppSettings.getInstance(MainActivity.this.getApplicationContext());
                sessionManager.setAutoLogin(false);
                sessionManager.setRememberPassword(false);
                sessionManager.setLoginRequired(false);
                NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(1);
                MainActivity.this.finish();
            }
        });
    }

    /**
     * Returns the longer of width and height from getMetrics, which leaves out the system decor.
     * For example, 1800 by 1080 gives 1800 in either orientation.
     */
    public static int getMaxScreenSide(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        return w > h ? w : h;
    }

    /**
     * Current display width in pixels, without the system decor.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Current orientation, as Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Binds the views, builds the page slots and sizes the bars. It runs after setContentView,
     * because findViewById needs the inflated layout, and after onCreate has set shortSide and
     * longSide.
     */
    private void initViews() {

        titleView = (TextView) findViewById(R.id.tv_main_title);
        titleBar = (RelativeLayout) findViewById(R.id.rl_title_main);

        tabButtonsLayout = (LinearLayout) findViewById(R.id.ll_btns_vertical_main);
        previewIcon = (ImageView) findViewById(R.id.iv_preview_main);
        playbackIcon = (ImageView) findViewById(R.id.iv_playback_main);
        deviceIcon = (ImageView) findViewById(R.id.iv_device_main);
        alarmIcon = (ImageView) findViewById(R.id.iv_alarm_main);
        fileIcon = (ImageView) findViewById(R.id.iv_file_main);
        settingIcon = (ImageView) findViewById(R.id.iv_setting_main);
        previewTab = (RelativeLayout) findViewById(R.id.rl_preview);
        playbackTab = (RelativeLayout) findViewById(R.id.rl_playback);
        deviceTab = (RelativeLayout) findViewById(R.id.rl_device);
        alarmTab = (RelativeLayout) findViewById(R.id.rl_alarm);
        fileTab = (RelativeLayout) findViewById(R.id.rl_file);
        configTab = (RelativeLayout) findViewById(R.id.rl_config);

        // A local login drops alarm from the slot list and hides its tab, so every later index
        // lookup for file and config must take this shorter layout into account.
        if (!AppSettings.getInstance(this).isLocalLogin()) {
            pageFragments = new BaseFrg[]{previewFragment, playbackFragment, deviceFragment, alarmFragment, fileFragment, configFragment};
        } else {
            pageFragments = new BaseFrg[]{previewFragment, playbackFragment, deviceFragment, fileFragment, configFragment};
            alarmTab.setVisibility(View.GONE);
        }
        previewTab.setOnClickListener(this);
        playbackTab.setOnClickListener(this);
        deviceTab.setOnClickListener(this);
        alarmTab.setOnClickListener(this);
        fileTab.setOnClickListener(this);
        configTab.setOnClickListener(this);

        // The title bar is one twentieth of the short side and the tab column one twentieth of the
        // long side; on 1920 by 1080 that gives 54 and 96 pixels.
        RelativeLayout.LayoutParams titleBarParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        titleBarParams.height = shortSide / 20;
        titleBar.setLayoutParams(titleBarParams);

        RelativeLayout.LayoutParams tabButtonsParams = (RelativeLayout.LayoutParams) tabButtonsLayout.getLayoutParams();
        tabButtonsParams.width = longSide / 20;
        tabButtonsLayout.setLayoutParams(tabButtonsParams);
    }

    /**
     * Subtracts the decor-less long side from the full physical width. For example, a real width
     * of 1920 and metrics of 1800 by 1080 give 120. If the reflective call fails, the real width
     * is 0 and the result is negative.
     */
    public static int getNavBarWidth(Context context) {
        return getRealScreenWidth(context) - getMaxScreenSide(context);
    }

    /**
     * Reads Display.getRealMetrics through reflection, which includes the system bars, and returns
     * 0 when the method cannot be found or invoked.
     */
    public static int getRealScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class<?> displayClass = null;
        int realWidth = 0;
        try {
            displayClass = Class.forName( "android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            realWidth = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realWidth;
    }

    /**
     * Listens for connectivity changes with connectivityReceiver; releaseResources unregisters it.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
    }


    /**
     * Clears the login, streaming, mobile-data and main-page flags in AppState, unregisters the
     * receiver and empties the temp folder.
     */
    private void releaseResources() {
        AppState.loggedIn = false;
        AppState.streaming = false;
        this.unregisterReceiver(connectivityReceiver);
        AppState.mobileDataRejected = false;
        AppState.mobileDataAccepted = false;
        AppState.showingMainPage = false;

        // Only entries directly inside the folder are deleted. listFiles returns null when the
        // path is not a readable folder, and then nothing is removed.
        if (AppState.tempDir != null) {
            File tempDir = new File(AppState.tempDir);
            File[] tempFiles = tempDir.listFiles();
            if (tempFiles != null) {
                for (int i = 0; i < tempFiles.length; i++) {
                    tempFiles[i].delete();
                }
            }

        }
    }

    /**
     * Indexes below the slot count switch pages by slot, and any higher index logs out. Picking
     * the slot already shown toggles the side menu instead of reloading it.
     */
    public void switchPage(final int index) {
        if (index < pageFragments.length) {
            if (currentIndex == index) {
                toggleMenu();
                return;
            }
            // The same index names a different page in each layout; for example, slot 3 is the
            // alarm page after a server login and the file page after a local one.
            if (!AppSettings.getInstance(this).isLocalLogin()) {
                switch (index) {
                    case 0:
                        showFragment(index, new PreviewFragment());
                        break;
                    case 1:
                        showFragment(index, new PlaybackFragment());
                        break;
                    case 2:
                        showFragment(index, new DeviceManagementFragment());
                        break;
                    case 3:
                        showFragment(index, new AlarmFragment());
                        break;
                    case 4:
                        showFragment(index, new FileManagerFragment());
                        break;
                    case 5:
                        showFragment(index, new ConfigFragment());
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        showFragment(index, new PreviewFragment());
                        break;
                    case 1:
                        showFragment(index, new PlaybackFragment());
                        break;
                    case 2:
                        showFragment(index, new DeviceManagementFragment());
                        break;
                    case 3:
                        showFragment(index, new FileManagerFragment());
                        break;
                    case 4:
                        showFragment(index, new ConfigFragment());
                        break;
                }
            }
            currentFragment = pageFragments[index];
            // The tab, the title and the highlighted icon follow the page, as a tab tap sets them.
            currentTab = AppSettings.getInstance(this).isLocalLogin() && index >= 3 ? index + 2 : index + 1;
            // Example: after a local login, index 4 gives currentTab 6, so titles[5] is the
            // settings title and settingIcon is highlighted; after a server login, index 3 gives
            // 4, the alarm page.
            int[] titles = {R.string.real_preview_menu, R.string.playback_menu, R.string.devmmanager_menu,
                    R.string.alarmmanager_menu, R.string.filemanager_menu, R.string.localesetting_menu};
            titleView.setText(titles[currentTab - 1]);
            ImageView[] icons = {previewIcon, playbackIcon, deviceIcon, alarmIcon, fileIcon, settingIcon};
            for (int i = 0; i < icons.length; i++) {
                icons[i].setBackgroundColor(getResources().getColor(i == currentTab - 1 ? R.color.app_left_bar_press : R.color.app_left_bar));
            }
            sideMenu.hide();
        } else {

            // Logout path. showingMainPage is cleared first, so the receiver does not raise the
            // mobile-data prompt while logging out.
            AppState.showingMainPage = false;
            // A video page is paused by hand before the server call, since the activity stays open
            // until the call succeeds.
            if (currentFragment instanceof BaseWindowFragment) {
                currentFragment.onPause();
            }
            // connectClient reports the server result. On error the user stays logged in and sees
            // a toast.
            connectClient(new LoadingDialog(MainActivity.this) {
                @Override
                public void onError(Object response) {
                    super.onError(response);
                    MainActivity.this.showToast(MainActivity.this.getString(R.string.login_Logout_Failed));
                }

                @Override
                public void onSuccess(Object response) {
                    // Unlike exit, logout sets loginRequired to true, so the login screen comes
                    // back on the next launch.
                    sessionManager = AppSettings.getInstance(MainActivity.this.getApplicationContext());
                    sessionManager.setAutoLogin(false);
                    sessionManager.setLoginRequired(true);
                    sessionManager.setRememberPassword(false);
                    AppState.loggedIn = false;
                    NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(1);
                    // Starts the login screen with the "layout" extra set to true, finishes this
                    // activity, then releases state and kills the process.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("layout", true);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MainActivity.this.releaseResources();
                    Process.killProcess(Process.myPid());
                }
            });
        }
    }

    /**
     * A side-menu row does what tapping its page's tab does; an index past the pages logs out.
     */
    public void selectMenuItem(int index) {
        // Any index past the last slot goes to switchPage, which treats it as logout.
        if (index >= pageFragments.length) {
            switchPage(index);
            return;
        }
        // The tab list mirrors the slot layout, so index i picks the tab for slot i; for example,
        // index 3 is the file tab after a local login.
        View[] tabs = AppSettings.getInstance(this).isLocalLogin()
                ? new View[]{previewTab, playbackTab, deviceTab, fileTab, configTab}
                : new View[]{previewTab, playbackTab, deviceTab, alarmTab, fileTab, configTab};
        // Going through onClick means its fast double-click guard and its same-tab check apply;
        // the menu is hidden even when onClick returns early.
        onClick(tabs[index]);
        sideMenu.hide();
    }

    /**
     * Hands deviceList to the preview in slot 0, which initPreview fills. The code argument is not
     * read.
     */
    public void refreshDevices(int code) {
        // The cast holds because slot 0 only ever receives a PreviewFragment.
        PreviewFragment previewFragment = (PreviewFragment) pageFragments[0];
        previewFragment.replaceDevices(deviceList);
    }

    public void toggleMenu() {
        sideMenu.toggle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to each top-level fragment that the support manager holds, skipping
        // null entries in its list.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public interface OnContentShowCompletedListener {
    }

    public void setOnContentShowCompletedListener(MainActivity.OnContentShowCompletedListener listener) {
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils reports as too quick after the last one are dropped.
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_preview:
                // Each case returns at once when its tab is already current, so nothing is
                // reloaded.
                if (1 == currentTab) {
                    return;
                }
                currentTab = 1;
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // listMode picks the preview's list pane: 1 is the device list, 2 is the collected
                // channels, and any other value is the collected pictures.
                switch (PreviewFragment.listMode) {
                    case 1:
                        fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
                        break;
                    case 2:
                        fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectChannelListFragment());
                        break;
                    default:
                        fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectPictureListFragment());
                        break;
                }
                fragmentTransaction.commit();
                // Preview clears both playback and alarm mode; the playback and alarm taps each
                // set only their own flag.
                AppState.playbackMode = false;
                AppState.alarmMode = false;
                showFragment(0, new PreviewFragment());
                titleView.setText(R.string.real_preview_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                break;
            case R.id.rl_playback:
                if (2 == currentTab) {
                    return;
                }
                currentTab = 2;
                AppState.playbackMode = true;
                showFragment(1, new PlaybackFragment());
                titleView.setText(R.string.playback_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Only list modes 1 and 2 replace the playback list pane; any other value commits
                // an empty transaction and leaves the pane unchanged.
                switch (PlaybackFragment.listMode) {
                    case 1:
                        ft.replace(R.id.ll_dev_list_fragment_playback, new DeviceListFragment());
                        break;
                    case 2:
                        ft.replace(R.id.ll_dev_list_fragment_playback, new CollectChannelListFragment());
                        break;
                }
                ft.commit();
                break;
            case R.id.rl_device:
                if (3 == currentTab) {
                    return;
                }
                currentTab = 3;
                showFragment(2, new DeviceManagementFragment());
                titleView.setText(R.string.devmmanager_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                break;
            case R.id.rl_alarm:
                if (4 == currentTab) {
                    return;
                }
                currentTab = 4;
                AppState.alarmMode = true;
                showFragment(3, new AlarmFragment());
                titleView.setText(R.string.alarmmanager_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                break;
            case R.id.rl_file:
                if (5 == currentTab) {
                    return;
                }
                currentTab = 5;
                // The file page is in slot 4 after a server login and in slot 3 after a local
                // login. The alarm icon is reset only in the first case, because its tab is hidden
                // otherwise.
                if (!AppSettings.getInstance(this).isLocalLogin()) {
                    showFragment(4, new FileManagerFragment());
                    alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                } else {
                    showFragment(3, new FileManagerFragment());
                }
                titleView.setText(R.string.filemanager_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                break;

            case R.id.rl_config:
                if (6 == currentTab) {
                    return;
                }
                currentTab = 6;

                // Same split as the file tab: the config page is in slot 5 after a server login
                // and in slot 4 after a local one.
                if (!AppSettings.getInstance(this).isLocalLogin()) {
                    showFragment(5, new ConfigFragment());
                    alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                } else {
                    showFragment(4, new ConfigFragment());
                }
                titleView.setText(R.string.localesetting_menu);
                previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
                settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("savedInstanceState=" + savedInstanceState);
        AppState.appRunning = true;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display size comes from getWidth and getHeight, which leave out the system decor;
        // 1920 by 1080 gives shortSide 1080 and longSide 1920 in either orientation.
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();
        shortSide = height < width ? height : width;
        longSide = height >= width ? height : width;
        // When there is no server connection, it connects first and logs in only after the connect
        // succeeds, using the saved username, password and login mode. An SdkException from login
        // is only printed.
        if (!LoginManager.connected) {
            final LoginParams params = new LoginParams();
            params.setUsername(AppSettings.getInstance(this).getUsername());
            params.setPwd(AppSettings.getInstance(this).getPassword());
            final boolean isLocalLogin = AppSettings.getInstance(this).isLocalLogin();
            final LoadingDialog dialog = new LoadingDialog();
            Logger.info("重新连接服务器：" + "-用户名：" + params.getUsername() +
                    "-登陆方式isLocalLogin：" + isLocalLogin);
            ServerConnector.connect(MainActivity.this, new LoadingDialog() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        Logger.info("重新登录：" + "-用户名：" + params.getUsername() +
                                "-登陆方式isLocalLogin：" + isLocalLogin);
                        LoginManager.getInstance().login(params, isLocalLogin, dialog, MainActivity.this.getBaseContext());
                    } catch (SdkException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The order matters: the layout must exist before initViews, initViews must run before
        // initPreview, and the receiver is registered last.
        setContentView(R.layout.activity_main);
        sideMenu = new XMenu(this);
        initViews();
        initPreview();
        registerNetworkReceiver();
        AppState.initialized = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("come to onDestroy!");

        // Releases shared state and then kills the process, so leaving this screen by exit or
        // logout ends the app.
        releaseResources();
        Process.killProcess(Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops the settings page's inner screens first, and only exits once there are none
        // left. Every back press is consumed here.
        menuImage = (ImageView) findViewById(R.id.iv_menu);
        backImage = (ImageView) findViewById(R.id.iv_back);
        saveImage = (ImageView) findViewById(R.id.iv_save);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment instanceof ConfigFragment) {
                int backStackEntryCount = currentFragment.getChildFragmentManager().getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    // When only one inner screen remains, the title goes back to the settings
                    // title before it is popped.
                    if (backStackEntryCount == 1) {
                        setTitleText(getString(R.string.localesetting_menu));
                        currentFragment.getChildFragmentManager().popBackStack();
                    }
                    currentFragment.getChildFragmentManager().popBackStack();
                    return true;
                }
            }
            // From any other page, or from settings with nothing stacked, back goes to the exit
            // confirmation.
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("mainonnewintent");
        // A new intent opens the alarm page in slot 3 after a server login.
        setIntent(intent);
        // A local login has no alarm page; its slot 3 is the file page.
        if (AppSettings.getInstance(this).isLocalLogin()) {
            return;
        }
        currentTab = 4;
        showFragment(3, new AlarmFragment());
        titleView.setText(R.string.alarmmanager_menu);
        previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
        deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("mainresume");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.info("onSaveInstanceState");
    }

    /**
     * Click handler for a view that is not wired in this class; only the to_preview_devlist view
     * triggers a refresh, and the code 200 passed with it is not read.
     */
    public void toPreview(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.to_preview_devlist:
                refreshDevices(200);
                break;
            default:
                break;
        }

    }

    /**
     * Slots 0 and 1 (preview and playback) count as the main page, which the connectivity receiver
     * checks before showing the mobile-data prompt. Leaving playback turns picture mode off. When
     * the slot is already filled, target is discarded and the existing fragment is shown. The page
     * shown becomes currentFragment, which back and logout act on.
     */
    private void showFragment(int index, BaseFrg target) {

        // Slots 0 and 1 mean preview and playback in both layouts, so the same test works after a
        // local login.
        if (0 == index || 1 == index) {
            AppState.showingMainPage = true;
        } else {
            AppState.showingMainPage = false;
        }
        if (!(target instanceof PlaybackFragment)) {
            PlaybackFragment.isPictureMode = false;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // All pages are hidden first and exactly one is shown, all in one commit, so pages never
        // overlap.
        hideAllFragments(ft);
        // A page is created only once per slot; after that it is shown again with its state
        // intact.
        if (pageFragments[index] == null) {
            pageFragments[index] = target;
            ft.add(R.id.content_frame, pageFragments[index]);
        } else {
            ft.show(pageFragments[index]);
        }
        ft.commit();

        currentIndex = index;
        currentFragment = pageFragments[index];
    }

    /**
     * Adds a hide to the transaction for every filled slot; empty slots are skipped.
     */
    private void hideAllFragments(FragmentTransaction ft) {
        for (int i = 0; i < pageFragments.length; i++) {
            if (null != pageFragments[i])
                ft.hide(pageFragments[i]);
        }
    }

    /**
     * Entry point that opens the playback page, for example from another page. It throws
     * RuntimeException if given anything other than a PlaybackFragment, and sets the tab, title
     * and icons as a playback tab tap does.
     */
    public void showPlaybackFragment(BaseFrg playbackFragment) {
        if (!(playbackFragment instanceof PlaybackFragment)) {
            throw new RuntimeException("this fragment is not PlayBackFragment!");
        }
        AppState.playbackMode = true;
        currentTab = 2;
        showFragment(1, playbackFragment);
        AppState.showingMainPage = true;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // As in onClick, list modes other than 1 and 2 leave the playback list pane unchanged.
        switch (PlaybackFragment.listMode) {
            case 1:
                fragmentTransaction.replace(R.id.ll_dev_list_fragment_playback, new DeviceListFragment());
                break;
            case 2:
                fragmentTransaction.replace(R.id.ll_dev_list_fragment_playback, new CollectChannelListFragment());
                break;
        }
        fragmentTransaction.commit();
        titleView.setText(R.string.playback_menu);
        previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
        alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
    }

    /**
     * Entry point that opens the preview page. It throws RuntimeException if given anything other
     * than a PreviewFragment, clears playback mode and fills the list pane using the same listMode
     * mapping as the preview tab.
     */
    public void showPreviewFragment(BaseFrg previewFragment) {
        if (!(previewFragment instanceof PreviewFragment)) {
            throw new RuntimeException("this fragment is not PreviewFragment!");
        }
        AppState.playbackMode = false;
        currentTab = 1;
        showFragment(0, previewFragment);
        AppState.showingMainPage = true;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (PreviewFragment.listMode) {
            case 1:
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
                break;
            case 2:
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectChannelListFragment());
                break;
            default:
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectPictureListFragment());
                break;
        }
        fragmentTransaction.commit();
        titleView.setText(R.string.real_preview_menu);
        previewIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar_press));
        playbackIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        deviceIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        alarmIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        fileIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
        settingIcon.setBackgroundColor(getResources().getColor(R.color.app_left_bar));
    }

    /**
     * Each connectivity change runs three independent checks: reconnect when the network is up but
     * not connected, answer a mobile-data or Wi-Fi change, and start d_2 when needed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Reconnects with a plain LoadingDialog only; no login follows here, unlike the
                // reconnect in onCreate.
                if (CommonUtils.isNetworkAvailable(context) &&
                        !LoginManager.connected) {
                    ServerConnector.connect(context, new LoadingDialog());
                }
                // A mobile-only connection prompts only while the preview or playback page is
                // shown and mobile data has not been accepted.
                if (CommonUtils.isNetworkAvailable(context) &&
                        CommonUtils.isMobileDataConnected(context) &&
                        !CommonUtils.isWifiConnected(context)) {
                    if (!AppState.mobileDataAccepted && AppState.showingMainPage) {
                        showMobileDataWarning(context);
                    }
                } else if (CommonUtils.isNetworkAvailable(context) &&
                        CommonUtils.isWifiConnected(context)) {
                    // Wi-Fi clears the acceptance, so a later switch back to mobile data prompts
                    // again.
                    AppState.mobileDataAccepted = false;
                }
                // d_2.a runs only while d_2.b is false and the network is up. A set pushSkipped
                // stops it for this one event.
                if (CommonUtils.isNetworkAvailable(context) &&
                        !d_2.b) {
                    if (!LoginManager.pushSkipped) {
                        d_2.a(context);
                    }
                    // pushSkipped is cleared every time this branch runs, so it holds for one
                    // connectivity event only.
                    LoginManager.pushSkipped = false;
                }
            }

        }
    };

}
