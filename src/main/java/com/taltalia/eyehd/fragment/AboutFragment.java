/*
 * Builds an About pane that sizes and stacks three buttons and a picture from the screen
 * dimensions, shows the app version, and routes button taps to the parent ConfigFragment or to a
 * browser. Tapping the picture can also export the log: askSendLog asks whether to send it,
 * dumpLogcat writes and zips logcat output on a worker thread, and shareHandler then starts a send
 * activity with request code 4. onActivityResult deletes the log directory once that activity
 * returns. logDir, logFileName and zipFileName are shared state, set by askSendLog before the
 * worker or share code reads them.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppState;

import com.qing.mvpart.util.DialogUtils;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.utils.ZipUtils;
import com.spcprocloudhd.eyehd.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AboutFragment extends BaseFrg implements View.OnClickListener
    , AdapterView.OnItemClickListener {
  private View rootView;
  private Button webButton;
  private int[] iconIds;
  private ConfigFragment configFragment;
  private String[] hintTexts;
  private TextView versionText;
  private int screenHeight;
  private int screenWidth;
  private Button featureButton;
  private Button guideButton;
  private ImageView pictureView;
  private AlertDialog progressDialog;
  /**
   * These three are null until askSendLog sets them; logDir ends with a slash.
   */
  private String logDir;
  private String logFileName;
  private String zipFileName;
  /**
   * Epoch milliseconds of the last askSendLog call that only recorded the time; starting at 0
   * makes the first call take that branch.
   */
  private long lastClickTime = 0;
  /**
   * The worker thread in dumpLogcat sends what 0 only after the zip is written, and what 1 when
   * the dump fails. This handler then dismisses the progress dialog and starts the share, or says
   * that it failed.
   */
  private Handler shareHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 0) {
        progressDialog.dismiss();
        shareLog();
      } else if (msg.what == 1) {
        progressDialog.dismiss();
        showToast(getString(R.string.operation_fail));
      }
    }
  };

  /**
   * Needs screenWidth and screenHeight filled first. Each button is 2/9 of the screen wide,
   * centred, and placed below the previous view with a top margin of screenHeight/20; a 1920 by
   * 1200 screen gives 426-pixel buttons 60 pixels apart and a 192 by 150 picture.
   */
  private void initViews() {
    webButton = rootView.findViewById(R.id.btnWeb);
    webButton.setOnClickListener(this);
    versionText = rootView.findViewById(R.id.tv_version_about);
    featureButton = rootView.findViewById(R.id.lv_aboutFeature);
    featureButton.setOnClickListener(this);
    guideButton = rootView.findViewById(R.id.lv_aboutGuide);
    guideButton.setOnClickListener(this);
    pictureView = rootView.findViewById(R.id.iv_picture);
    // 动态设置图片显示的大小
    ViewGroup.LayoutParams ivParams = pictureView.getLayoutParams();
    ivParams.width = screenWidth / 10;
    ivParams.height = screenHeight / 8;
    pictureView.setLayoutParams(ivParams);
    // 按钮宽度为屏幕宽度的2/9,并依次排放
    ViewGroup.LayoutParams btParams = featureButton.getLayoutParams();
    btParams.width = screenWidth * 2 / 9;
    featureButton.setLayoutParams(btParams);
    // The new RelativeLayout params take only width and height from btParams, so every rule and
    // margin is added again for each button.
    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(btParams);
    rParams.setMargins(0, screenHeight / 20, 0, 0);
    rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    rParams.addRule(RelativeLayout.BELOW, R.id.about_fragment_img);
    featureButton.setLayoutParams(rParams);
    btParams = guideButton.getLayoutParams();
    btParams.width = screenWidth * 2 / 9;
    guideButton.setLayoutParams(btParams);
    rParams = new RelativeLayout.LayoutParams(btParams);
    rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    rParams.setMargins(0, screenHeight / 20, 0, 0);
    rParams.addRule(RelativeLayout.BELOW, R.id.lv_aboutFeature);
    guideButton.setLayoutParams(rParams);
    btParams = webButton.getLayoutParams();
    btParams.width = screenWidth * 2 / 9;
    webButton.setLayoutParams(btParams);
    rParams = new RelativeLayout.LayoutParams(btParams);
    rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    rParams.setMargins(0, screenHeight / 20, 0, 0);
    rParams.addRule(RelativeLayout.BELOW, R.id.lv_aboutGuide);
    webButton.setLayoutParams(rParams);
    // Not cancelable, so it stays up until shareHandler dismisses it.
    progressDialog = new AlertDialog.Builder(getActivity())
        .setMessage("Is running,please wait...")
        .setCancelable(false).create();
  }

  /**
   * The subject and text drop the four-character ".zip" ending, so "logcat_<stamp>.zip" becomes
   * "<app name>-logcat_<stamp>". Request code 4 lets onActivityResult delete the log files once
   * the send activity returns.
   */
  private void shareLog() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("application/octet-stream");
    String subject = getString(R.string.app_name) + "-" + zipFileName.substring(0, zipFileName.length() - 4);
    String text = getString(R.string.app_name) + "-" + zipFileName.substring(0, zipFileName.length() - 4);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    DialogUtils.shareFile(getActivity(), logDir + "/" + zipFileName, sendIntent);
    startActivityForResult(sendIntent, 4);
  }

  /**
   * The date in brackets comes from a constant epoch-millisecond value formatted as yyyy-MM-dd,
   * not from the current time; if the package lookup fails the text is left unchanged.
   */
  private void showVersion() {
    PackageManager manager = getActivity().getPackageManager();
    try {
      String version = manager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
      Date date = new Date(1571361173928L);
      SimpleDateFormat simpleDateFormat =
          new SimpleDateFormat("yyyy-MM-dd");
      String time = simpleDateFormat.format(date);
      String text = version + " (" + time + ")";
      versionText.setText(text);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * onCreateView must allocate iconIds and hintTexts before this runs; slot 0 changes only when a
   * newer version is known.
   */
  private void loadUpdateInfo() {
    if (!AppSettings.getInstance(getActivity()).hasNewVersion()) {
      return;
    }
    iconIds[0] = R.drawable.icon_arrowlistright_new;
    hintTexts[0] = AppSettings.getInstance(getActivity()).getLatestVersion();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result code from the send activity clears the directory, removing both the text and the
    // zip file.
    if (requestCode == 4) {
      try {
        FileUtil.deleteFilesIn(logDir);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // The cast requires the parent to be a ConfigFragment.
    if (configFragment == null) {
      configFragment = (ConfigFragment) getParentFragment();
    }

    switch (v.getId()) {
      case R.id.btnWeb:
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri =
            Uri.parse(getString(R.string.prevacy_policy_url));
        intent.setData(uri);
        // Catching here keeps the fragment alive when no installed activity can open the URL.
        try {
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case R.id.lv_aboutFeature:
        if (!AppSettings.getInstance(getActivity()).hasNewVersion()) {
          showToastResource(R.string.latest_version_now);
        } else {
          configFragment.showVersionFeature();
        }
        break;
      case R.id.lv_aboutGuide:
        configFragment.showHelp();
        break;
      case R.id.iv_picture:
        DialogUtils.confirm(this.getActivity(), new DialogUtils.ConfirmCallback(this.getActivity()) {
          @Override
          public void onConfirm() {
            askSendLog();
          }
        });
        break;
      default:
        break;
    }
  }

  /**
   * Order matters: the arrays must exist before loadUpdateInfo, the screen size before initViews,
   * and initViews must find versionText before showVersion sets it.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_about, null);
    configFragment = (ConfigFragment) getParentFragment();
    iconIds = new int[]{0};
    hintTexts = new String[]{getString(R.string.latest_version_now)};

    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    screenHeight = wm.getDefaultDisplay().getHeight();
    screenWidth = wm.getDefaultDisplay().getWidth();
    loadUpdateInfo();
    initViews();
    showVersion();
    setListeners();
    AppState.aboutShown = true;
    return rootView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (!AppSettings.getInstance(getActivity()).hasNewVersion()) {
      return;
    }
    if (position == 0) {
      if (configFragment == null) {
        configFragment = (ConfigFragment) getParentFragment();
      }
      configFragment.showVersionFeature();
    }
  }

  private void setListeners() {
    webButton.setOnClickListener(this);
    pictureView.setOnClickListener(this);
  }

  /**
   * logcat -d dumps the current buffer and exits, and -v time adds timestamps; all output is held
   * in memory, appended to the text file, then zipped beside it. Any exception, including one from
   * zipping, sends message 1 instead of 0, so the progress dialog is dismissed either way.
   */
  private void dumpLogcat() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          List<String> cmdList = new ArrayList<String>();
          cmdList.add("logcat");
          cmdList.add("-d");
          cmdList.add("-v");
          cmdList.add("time");
          String[] cmdArray = cmdList.toArray(new String[cmdList.size()]);

          Process process = Runtime.getRuntime().exec(cmdArray);
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
              process.getInputStream()));

          StringBuffer logBuffer = new StringBuffer();
          String line = "";
          while ((line = bufferedReader.readLine()) != null) {
            logBuffer.append(line + "\n");
          }

          File logFile = new File(logDir + logFileName);
          if (!logFile.exists()) {
            logFile.createNewFile();
          }
          FileOutputStream fos = new FileOutputStream(logFile, true);
          try {
            fos.write(logBuffer.toString().getBytes());
          } finally {
            fos.close();
            bufferedReader.close();
            process.destroy();
          }

          ZipUtils.zipFile(logDir + logFileName, logDir + zipFileName);

          shareHandler.sendEmptyMessage(0);
        } catch (IOException e) {
          shareHandler.sendEmptyMessage(1);
        } catch (Exception e) {
          e.printStackTrace();
          shareHandler.sendEmptyMessage(1);
        }
      }
    }).start();
  }

  private void askSendLog() {
    // 两次点击间隔不超过1500ms时才询问是否发送日志
    if (System.currentTimeMillis() - lastClickTime > 1500) {
      lastClickTime = System.currentTimeMillis();
    } else {
      // Both names share one timestamp to the second, so the text and zip pair up.
      logDir = StorageUtil.getInstance().getExternalDir() + "/" + getString(R.string.app_name)
          + "/log/";
      FileUtil.makeDirs(logDir);
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      String fileName = format.format(new Date());
      logFileName = "logcat_" + fileName + ".txt";
      zipFileName = "logcat_" + fileName + ".zip";
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage("Do you want to send log to mailbox?");
      builder.setNegativeButton("no", null);
      builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // Shown before the worker starts so that shareHandler has a dialog to dismiss.
          progressDialog.show();
          dumpLogcat();
        }
      });
      builder.show();
    }

  }

}
