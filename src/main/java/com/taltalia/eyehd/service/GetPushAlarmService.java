package com.taltalia.eyehd.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import app.listener.callback.LoadingDialog;
import app.model.AlarmMessage;
import app.model.AlarmQuery;
import app.push.PushNotifier;

import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.utils.AlarmService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.VibratorUtil;

import java.util.Date;
import java.util.List;

/**
 * Runs while logged in: every 30 seconds asks AlarmService for the alarms newer than the newest
 * one seen and posts them as notification 1 (which logout and exit cancel), with the vibration,
 * sound and no-disturb settings of the alarm settings page. A tap opens MainActivity, whose
 * onNewIntent shows the alarm tab.
 */
public class GetPushAlarmService extends Service {
    private static final long POLL_MS = 30000;
    private static final String CHANNEL = "alarms";
    private final Handler handler = new Handler();
    /** Its own, as AlarmService answers only the latest query: a poll must not cut off a screen's. */
    private final AlarmService alarmService = new AlarmService();
    /** Time of the newest alarm seen, "yyyy-MM-dd HH:mm:ss"; alarms up to it are not posted. */
    private String newest;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            alarmService.queryAlarms(new AlarmQuery("", newest.substring(0, 16), null, 0),
                    new LoadingDialog() {
                        @Override
                        public void onCancel(Object alarms) {
                            notifyAlarms((List<AlarmMessage>) alarms);
                        }
                    }, GetPushAlarmService.this, false);
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        newest = CommonUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        PushNotifier.getInstance().startPush();
        handler.post(poll);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The alarms come newest first; no-disturb still marks them seen. */
    private void notifyAlarms(List<AlarmMessage> alarms) {
        int count = 0;
        for (AlarmMessage alarm : alarms) {
            if (alarm.getAlarm_time().compareTo(newest) > 0) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        AlarmMessage latest = alarms.get(0);
        newest = latest.getAlarm_time();
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isNoDisturb()) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Silent channel: the sound follows the app's own setting below.
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.alarm_msg),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.main_btn_alarm)
                .setContentTitle(getString(R.string.alarm_msg))
                .setContentText(latest.getDev_name() + " " + latest.getAlarm_time())
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(1, notification);
        if (settings.isVibrationOn()) {
            VibratorUtil.vibrate(500);
        }
        if (settings.isSoundOn()) {
            Ringtone ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
