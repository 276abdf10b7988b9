package com.taltalia.eyehd.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import app.listener.QueryCallback;
import app.model.AlarmMessage;
import app.model.AlarmQuery;
import app.model.Device;
import app.model.PlayNode;
import app.net.ResponseHandler;

import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.ResponseAlarmList;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eyehd.app.AndroidApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The account's alarm messages and each device's alarm-push settings on the cloud server. Failures
 * answer onFinish.
 */
public class AlarmService {
    private static final AlarmService INSTANCE = new AlarmService();
    private static final int PAGE_SIZE = 20;

    /** The latest query; a reply to an older one is dropped. */
    private Paging current;

    public static AlarmService getInstance() {
        return INSTANCE;
    }

    /**
     * The alarms of the query's device or channel (all when its id is empty) in its time span, of its
     * type (0 = all), newest first, loaded page by page up to the last (so more changes nothing).
     * Each answer holds every alarm loaded so far: onTimeout while the next page is on its way,
     * onCancel with the last page, onFinish when there are none.
     */
    public void queryAlarms(AlarmQuery query, QueryCallback callback, Context context, boolean more) {
        current = new Paging(query);
        current.callback = callback;
        callback.onStart();
        current.request();
    }

    /** One query: where it stands and what it loaded. */
    private class Paging extends Handler {
        String nodeId;
        /** Channel of the device (from 0), -1 for every channel. */
        int channel = -1;
        long start, end;
        int type;
        int page;
        final List<AlarmMessage> alarms = new ArrayList<AlarmMessage>();
        QueryCallback callback;

        Paging(AlarmQuery query) {
            super(Looper.getMainLooper());
            Device device = AndroidApplication.devicesByAddress.get(query.getDeviceId());
            if (device != null && device.getParentDevId() != null) {
                nodeId = device.getParentDevId();
                channel = device.iChNo;
            } else if (!TextUtils.isEmpty(query.getDeviceId())) {
                nodeId = query.getDeviceId();
            }
            Date from = CommonUtils.parseDateMinute(query.getStartTime());
            Date to = CommonUtils.parseDateMinute(query.getEndTime());
            start = from == null ? 0 : from.getTime();
            // The end minute is included whole.
            end = to == null ? Long.MAX_VALUE : to.getTime() + 59999;
            type = query.getType();
        }

        void request() {
            ClientCore.getInstance().queryAlarms(nodeId, start, end, type, page, PAGE_SIZE, this);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this != current) {
                return;
            }
            ResponseAlarmList reply = (ResponseAlarmList) msg.obj;
            if (reply.h.e != 200) {
                callback.onFinish();
                return;
            }
            for (ResponseAlarmList.Alarm alarm : reply.alarms) {
                if (channel < 0 || alarm.channel == channel) {
                    alarms.add(toMessage(alarm));
                }
            }
            page++;
            List<AlarmMessage> loaded = new ArrayList<AlarmMessage>(alarms);
            if (reply.alarms.size() < PAGE_SIZE) {
                if (alarms.isEmpty()) {
                    callback.onFinish();
                } else {
                    callback.onCancel(loaded);
                }
            } else {
                callback.onTimeout(loaded);
                request();
            }
        }
    }

    /** Named after its channel when the device list holds it, else after its device. */
    private static AlarmMessage toMessage(ResponseAlarmList.Alarm alarm) {
        String name = alarm.devName;
        Device device = AndroidApplication.devicesByAddress.get(String.valueOf(alarm.nodeId));
        if (device != null && device.getChild() != null) {
            for (Device channel : device.getChild()) {
                if (channel.iChNo == alarm.channel) {
                    name = channel.getDevicename();
                }
            }
        }
        return new AlarmMessage(alarm.id, name, alarm.type,
                CommonUtils.formatDate(new Date(alarm.time), "yyyy-MM-dd HH:mm:ss"));
    }

    /** Deletes the given alarms; onSuccess(null). */
    public void deleteAlarms(SparseArray<AlarmMessage> alarms, QueryCallback callback) {
        String[] ids = new String[alarms.size()];
        for (int i = 0; i < alarms.size(); i++) {
            ids[i] = alarms.valueAt(i).getAlarm_id();
        }
        callback.onStart();
        ClientCore.getInstance().deleteAlarms(ids, done(callback));
    }

    /** Deletes every alarm of the account; onSuccess(null). */
    public void deleteAllAlarms(Context context, QueryCallback callback) {
        callback.onStart();
        ClientCore.getInstance().deleteAlarms(null, done(callback));
    }

    /** onSuccess(DevAlarmInfo) with the alarm-push settings of the device the channel or device id belongs to. */
    public void queryAlarmInfo(String deviceId, final QueryCallback callback, Context context) {
        Device device = AndroidApplication.devicesByAddress.get(deviceId);
        callback.onStart();
        ClientCore.getInstance().getAlarmPush(device != null && device.getParentDevId() != null
                ? device.getParentDevId() : deviceId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DevAlarmInfo info = (DevAlarmInfo) msg.obj;
                if (info.h.e == 200) {
                    callback.onSuccess(info);
                } else {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * Sets the alarm codes the node's device notifies of and whether it notifies (iEnable 1) this
     * phone's push token; onSuccess(null).
     */
    public void setAlarmTypes(Context context, String deviceId, QueryCallback callback, int[] types, PlayNode node,
            int iEnable) {
        int device = node.node.dwParentNodeId == 0 ? node.node.dwNodeId : node.node.dwParentNodeId;
        callback.onStart();
        ClientCore.getInstance().setAlarmPush(String.valueOf(device), iEnable, types,
                AppSettings.getInstance(context).getPushToken(), done(callback));
    }

    private static ResponseHandler done(final QueryCallback callback) {
        return new ResponseHandler(new ResponseHandler.ResponseListener() {
            @Override
            public void onSuccess(Object message) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code) {
                callback.onFinish();
            }
        });
    }
}
