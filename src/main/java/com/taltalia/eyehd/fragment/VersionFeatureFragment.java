/*
 * Shows the version page, with release time, update description and apk size, and lets the user
 * start or stop an apk download. onStart marks the page active and shown, then runs a
 * ProgressThread on the shared executor. That thread posts a what 1 message each second, and
 * progressHandler redraws the bar and the "downloaded/size" text from VersionUpdate's static
 * counters. Tapping begin swaps the buttons and starts the download at once, except on mobile data
 * without Wi-Fi before permission was given, when a warning dialog decides. Stop zeroes the
 * counters and sets AppState.updateStopped, which blocks begin until the download's onFinish
 * clears it.
 */
package com.taltalia.eyehd.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.listener.callback.LoadingDialog;

import app.common.AppState;
import app.executor.ExecutorManager;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.VersionUpdate;
import com.spcprocloudhd.eyehd.R;

import java.text.DecimalFormat;

public class VersionFeatureFragment extends BaseFrg implements View.OnClickListener{
    private View rootView;
    private ImageView backButton,beginUpdateButton,stopUpdateButton;
    private TextView versionTimeView,featureTitleView,featureMessageView,apkNameView,progressTextView,versionMessageView;
    private ProgressBar progressBar;
    /**
     * Written only by the poller thread. A fresh Message is made for each send.
     */
    private Message pendingMessage;
    /**
     * True between onStart and onStop. The poller thread reads it as its loop condition.
     */
    private boolean isActive = false;
    /**
     * Resolved from the parent fragment on the first click. The cast requires this page to be a
     * child of a ConfigFragment.
     */
    private ConfigFragment configFragment;
    /**
     * Non-null only while this page's mobile-data warning is pending, so repeated taps never
     * stack dialogs. Every dialog exit below must reset it to null, or the warning can never be
     * shown again.
     */
    private AlertDialog.Builder mobileWarningDialog;
    /**
     * The version page on screen, from onStart to onStop. A download outlives the page that began
     * it, so its end is shown here.
     */
    private static VersionFeatureFragment shownPage;
/**
 * Created with no Looper argument, so messages are handled on the thread that builds the fragment.
 * That lets ProgressThread update views through it. Only what == 1 is acted on. A poll sent just
 * before the page closed may arrive after it, so the settings are the application's.
 */
Handler progressHandler = new Handler() {
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // A zero progress shows a fixed zero label instead of formatting downloadedBytes.
            if (VersionUpdate.progress != 0) {
                progressBar.setProgress(VersionUpdate.progress);
                // For example, progress 40 with downloadedBytes 1536 sets the bar to 40 and the
                // text to "1.50K/" followed by the stored apk size.
                progressTextView.setText(formatDownloaded()+"/"+AppSettings.getInstance().getApkSize());
            }else {
                progressBar.setProgress(0);
                progressTextView.setText("0.00B"+"/"+AppSettings.getInstance().getApkSize());
            }
        }
        };
    };
    /**
     * Needs rootView already inflated. onStart and the handler later use the views found here, so
     * onCreateView must have run first.
     */
    private void initViews(){
        backButton = (ImageView)rootView.findViewById(R.id.iv_back);
        versionTimeView = (TextView)rootView.findViewById(R.id.version_time);
        featureTitleView = (TextView)rootView.findViewById(R.id.version_message_feature_title);
        featureMessageView = (TextView)rootView.findViewById(R.id.version_message_feature);
        apkNameView = (TextView)rootView.findViewById(R.id.tv_apk_name);
        progressTextView = (TextView)rootView.findViewById(R.id.tv_file_progress);
        versionMessageView = (TextView)rootView.findViewById(R.id.tv_version_message);
        beginUpdateButton = (ImageView)rootView.findViewById(R.id.iv_begin_update);
        stopUpdateButton = (ImageView)rootView.findViewById(R.id.iv_stop_update);
        beginUpdateButton .setOnClickListener(this);
        stopUpdateButton .setOnClickListener(this);
        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_version_update);
        backButton.setOnClickListener(this);
        apkNameView.setText("vEye HD V"+AppSettings.getInstance(getActivity()).getVersionName());
        versionTimeView.setText("["+getString(R.string.release_time)+"] "+AppSettings.getInstance(getActivity()).getReleaseTime());
        featureTitleView.setText("["+getString(R.string.update_describe)+"] ");
        versionMessageView.setText(getString(R.string.apk_file_size)+":"+AppSettings.getInstance(getActivity()).getApkSize());
        // Matches the text the handler shows when progress is zero.
        progressTextView.setText("0.00B"+"/"+AppSettings.getInstance(getActivity()).getApkSize());
    }

    @Override
    public void onClick(View v) {
        if (configFragment==null){
            configFragment=(ConfigFragment)getParentFragment();
        }
        switch (v.getId()) {
            case R.id.iv_back:
                // Back pops the parent's child back stack, not the activity's.
                configFragment.getChildFragmentManager().popBackStack();
                break;
            case R.id.iv_begin_update:
                // A stopped download must finish resetting before a new one may start
                if (AppState.updateStopped){
                    return;
                }
                // The progress layout is shown before the network check. Each dialog exit that
                // refuses restores the begin layout.
                setUpdating(true);
                stopUpdateButton.setVisibility(View.VISIBLE);
                beginUpdateButton.setVisibility(View.GONE);
                // Only a connection that is available, on mobile data and not on Wi-Fi can reach
                // the warning. Any other state, including no network, goes straight to
                // startUpdate.
                if(CommonUtils.isNetworkAvailable(getActivity()) && CommonUtils.isMobileDataConnected(getActivity())){
                    if (!CommonUtils.isWifiConnected(getActivity())) {
                        // Once the user accepts, the flag in AppState stays true, so later taps
                        // skip the dialog.
                        if (!AppState.mobileDownloadAllowed) {
                            showMobileWarning(getActivity());
                        } else {
                            startUpdate();
                        }
                    }else {
                        startUpdate();
                    }
                }else {
                    startUpdate();
                }
                break;
            case R.id.iv_stop_update:
                // Stop makes no call into VersionUpdate. It zeroes the shared counters, and the
                // flag makes onSuccess skip the install and makes begin return early until
                // onFinish resets it.
                setUpdating(false);
                stopUpdateButton.setVisibility(View.GONE);
                beginUpdateButton.setVisibility(View.VISIBLE);
                VersionUpdate.progress = 0;
                VersionUpdate.downloadedBytes = 0;
                AppState.updateStopped = true;
                break;
            default:
                break;
        }
    }
    // Asks the handler to refresh the progress views once a second while the fragment is active
    public class ProgressThread extends  Thread{
        @Override
        public void run() {
            // Polls isActive once a second. After onStop clears it, the loop ends within about
            // one second.
            while (isActive){
                // A sent Message belongs to the queue, so each pass needs a new one.
                pendingMessage = new Message();
                pendingMessage.what=1;
                progressHandler.sendMessage(pendingMessage);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on while isActive holds.
                    e.printStackTrace();
                }
            }

        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Farsi, Arabic and Hebrew locales get their own layout, and the same view ids are looked
        // up in both.
        if (getResources().getConfiguration().locale.getLanguage().equals("fa")||getResources().getConfiguration().locale.getLanguage().equals("ar")||getResources().getConfiguration().locale.getLanguage().equals("he")){
            rootView = inflater.inflate(R.layout.activity_version_feature_fa,null);
        }else {
            rootView = inflater.inflate(R.layout.activity_version_feature,null);

        }
        initViews();
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
        // Cleared only if it still points here, so a newer page that started first keeps its
        // place.
        if (shownPage == this) {
            shownPage = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The version info is fetched again on every resume. The description is read from
        // AppSettings on both success and error, so the last stored text shows even if the request
        // fails.
        VersionUpdate.getInstance().requestVersionInfo(new LoadingDialog() {
            @Override
            public void onError(Object obj) {
                featureMessageView.setText(AppSettings.getInstance().getUpdateDescription());
            }
            @Override
            public void onSuccess(Object obj) {
                featureMessageView.setText(AppSettings.getInstance().getUpdateDescription());
            }
        }, getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        shownPage = this;
        // A new progress poller is started on every onStart. It runs until onStop.
        ExecutorManager.getInstance().getExecutor().execute(new ProgressThread());
        // A nonzero progress means a download is under way from an earlier visit, so the page
        // reopens in the stop state.
        if (VersionUpdate.progress != 0){
            stopUpdateButton.setVisibility(View.VISIBLE);
            beginUpdateButton.setVisibility(View.GONE);
            setUpdating(true);
        }else {
            stopUpdateButton.setVisibility(View.GONE);
            beginUpdateButton.setVisibility(View.VISIBLE);
            setUpdating(false);
        }
    }
/**
 * Updating hides the size line and shows the bar and its text. Idle does the reverse.
 */
private void setUpdating(boolean updating){
        if (updating){
            versionMessageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressTextView.setVisibility(View.VISIBLE);
        }else {
            versionMessageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
        }
        }
/**
 * Formats downloadedBytes with two decimals in binary units. For example, 1536 gives "1.50K" and
 * 2621440 gives "2.50M".
 */
private String formatDownloaded(){
    long downloaded = VersionUpdate.downloadedBytes;
    String unit="";
    DecimalFormat df= new DecimalFormat("#.00");
    if (downloaded<1024){
        unit = "B";
        return df.format(downloaded)+unit;
    }else if (downloaded < 1024*1024&&downloaded>=1024){
        unit = "K";
        return df.format((double) downloaded/1024)+unit;
    }else if (downloaded < 1024*1024*1024&&downloaded>=1024*1024){
        unit = "M";
        return df.format((double) downloaded/(1024*1024))+unit;
    }
    // Counts of 1024*1024*1024 bytes or more match no branch and give an empty string.
    return "";
}

    /**
     * Starts the download and wires its callbacks. Progress, downloadedBytes and updateStopped are
     * all shared state, so each callback resets them explicitly. The download outlives this page,
     * so its end uses the application's context and shows on the version page then on screen, if
     * any.
     */
    public void startUpdate(){
        final Context appContext = getActivity().getApplicationContext();
        VersionUpdate.getInstance().download(new LoadingDialog() {
            @Override
            public void onFinish() {
                // Clearing updateStopped here is what lets begin work again after a stop.
                super.onFinish();
                AppState.updateStopped = false;
                // shownPage may be null or another instance than the one that started the
                // download.
                if (shownPage != null) {
                    shownPage.setUpdating(false);
                    shownPage.stopUpdateButton.setVisibility(View.GONE);
                    shownPage.beginUpdateButton.setVisibility(View.VISIBLE);
                    shownPage.progressBar.setProgress(0);
                    shownPage.progressTextView.setText("0.00B"+"/"+AppSettings.getInstance(appContext).getApkSize());
                }
                VersionUpdate.progress = 0;
                VersionUpdate.downloadedBytes = 0;
                VersionUpdate.resetDownload(appContext);
            }

            @Override
            public void onCancel(Object obj) {
                // Only defers to the base class. No state is reset on cancel.
                super.onCancel(obj);
            }

            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                // A stopped download never installs, even if its callback arrives later. Progress
                // must have reached exactly 100.
                if (!AppState.updateStopped&&VersionUpdate.progress== 100) {
                    // Zeroed before installing, so the poller shows the idle zero label.
                    VersionUpdate.progress = 0;
                    VersionUpdate.downloadedBytes = 0;
                    if (shownPage != null) {
                        shownPage.setUpdating(false);
                        shownPage.stopUpdateButton.setVisibility(View.GONE);
                        shownPage.beginUpdateButton.setVisibility(View.VISIBLE);
                    }
                    VersionUpdate.getInstance().installApk(appContext);
                }
            }
        }, appContext);
    }
/**
 * The negative button carries the OK label and starts the download. The positive button carries
 * Cancel and refuses. Dismissing by back clears the guard and, like Cancel, restores the begin
 * button.
 */
@SuppressLint("NewApi")
public void showMobileWarning(Context context){
    // A second tap while the dialog is pending does nothing.
    if (mobileWarningDialog != null) {
        return;
    }
    // Built on the given context, which onClick passes as the activity, not the application
    // context.
    mobileWarningDialog = new AlertDialog.Builder(context);
    mobileWarningDialog.setMessage(R.string.network_to_mobile_warning);
    mobileWarningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Unlike Cancel, a dismissal by back leaves the shared counters and the refusal flag
            // untouched.
            mobileWarningDialog = null;
            setUpdating(false);
            stopUpdateButton.setVisibility(View.GONE);
            beginUpdateButton.setVisibility(View.VISIBLE);
        }
    });
    mobileWarningDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            mobileWarningDialog = null;
            // Also skips the dialog on later taps.
            AppState.mobileDownloadAllowed = true;
            startUpdate();
        }
    });
    mobileWarningDialog.setPositiveButton(R.string.cancel,  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mobileWarningDialog = null;
            AppState.mobileDownloadRefused = true;
            setUpdating(false);
            stopUpdateButton.setVisibility(View.GONE);
            beginUpdateButton.setVisibility(View.VISIBLE);
            VersionUpdate.progress = 0;
            VersionUpdate.downloadedBytes = 0;
        }
    });
    // Each call builds and shows a new dialog, so the guard above is what limits it to one.
    mobileWarningDialog.create().show();
}
}
