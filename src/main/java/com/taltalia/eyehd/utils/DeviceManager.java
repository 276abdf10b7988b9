package com.taltalia.eyehd.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.exception.DataException;
import app.executor.ExecutorManager;
import app.listener.QueryCallback;
import app.model.Device;
import app.model.DeviceInfo;
import app.model.LoginParams;
import app.model.PlayNode;
import app.net.ResponseHandler;

import com.Player.Core.PlayerClient;
import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.ResponseDevList;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eyehd.app.AndroidApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The account's devices on the cloud server: the list (held in DeviceCache in the order the user
 * gave it), adding, changing and deleting a device, a device's channels, and the search of the
 * local network. Every device and channel of the list is also in AndroidApplication's maps, by id
 * and by name. A device's id is its node id on the server. Failures answer onFinish.
 */
public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();
    /** Protocol id of the devices reached by address. */
    private static final int PROTOCOL = 1009;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The user whose list DeviceCache holds; null once a change made it stale. */
    private String listUser;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /** Puts the device in the global maps, replacing the entry of the same id and of the same name. */
    public void addDevice(Device device) {
        AndroidApplication.devicesByAddress.put(device.getDeviceId(), device);
        AndroidApplication.devicesByName.put(device.getDevicename(), device);
    }

    /**
     * Adds the device to the account, by serial (type 0) or by address and port (type 1), once the
     * device itself accepted its user and password; its channel count is the one the device reports.
     * onSuccess(null).
     */
    public void addDevice(final Device device, final QueryCallback callback, Context context, final int type) {
        callback.onStart();
        final ResponseHandler reply = changed(callback);
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
                int channels = type == 0 ? client.CameraGetDevChNum(device.serial, device.username, device.pwd)
                        : client.CameraGetDevChNum(PROTOCOL, device.address, device.port, device.username, device.pwd);
                if (channels <= 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish();
                        }
                    });
                    return;
                }
                device.channels = channels;
                saveStream(device, type);
                ClientCore.getInstance().addDevice(device.getDevicename(), type == 0 ? device.serial : device.address,
                        type == 0 ? 0 : device.port, channels, device.username, device.pwd, reply);
            }
        });
    }

    /** Writes the device's name, link (type as in addDevice), channel count, user and password to the server. */
    public void modifyDevice(Device device, QueryCallback callback, int type, Context context) {
        callback.onStart();
        saveStream(device, type);
        ClientCore.getInstance().modifyDevice(device.getDeviceId(), device.getDevicename(),
                type == 0 ? device.serial : device.address, type == 0 ? 0 : device.port, device.channels,
                device.username, device.pwd, changed(callback));
    }

    /** Deletes the device from the account and takes it and its channels out of the global maps. */
    public void deleteDevice(final Device device, Context context, final QueryCallback callback) {
        callback.onStart();
        ClientCore.getInstance().deleteDevice(device.getDeviceId(), new ResponseHandler(new ResponseHandler.ResponseListener() {
            @Override
            public void onSuccess(Object message) {
                listUser = null;
                remove(device);
                if (device.getChild() != null) {
                    for (Device channel : device.getChild()) {
                        remove(channel);
                    }
                }
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code) {
                callback.onFinish();
            }
        }));
    }

    private static void remove(Device device) {
        AndroidApplication.devicesByAddress.remove(device.getDeviceId());
        AndroidApplication.devicesByName.remove(device.getDevicename());
    }

    /** A reply to a change of the list: on success the held list is stale and callback gets onSuccess(null). */
    private ResponseHandler changed(final QueryCallback callback) {
        return new ResponseHandler(new ResponseHandler.ResponseListener() {
            @Override
            public void onSuccess(Object message) {
                listUser = null;
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code) {
                callback.onFinish();
            }
        });
    }

    /**
     * The account's devices in the saved order, each with its channels: asked of the server when
     * reload is set or the held list is not the current user's or was changed since, else the held
     * one. Fills DeviceCache and the global maps; onSuccess(List of Device).
     */
    public void fetchDeviceList(Context context, boolean reload, final QueryCallback callback) {
        final String user = AppSettings.getInstance(context).getUsername();
        if (!reload && user.equals(listUser)) {
            callback.onSuccess(new ArrayList<Device>(DeviceCache.devices));
            return;
        }
        callback.onStart();
        ClientCore.getInstance().getDevList(new ResponseHandler(new ResponseHandler.ResponseListener() {
            @Override
            public void onSuccess(Object message) {
                List<Device> devices = getSortedDevices(toDevices(((ResponseDevList) message).nodes));
                DeviceCache.devices.clear();
                DeviceCache.devices.addAll(devices);
                for (Device device : devices) {
                    addDevice(device);
                    for (Device channel : device.getChild()) {
                        addDevice(channel);
                    }
                }
                listUser = user;
                callback.onSuccess(new ArrayList<Device>(devices));
            }

            @Override
            public void onError(int code) {
                callback.onFinish();
            }
        }));
    }

    /** Devices from the server's nodes: each device node is followed by its channel nodes. */
    private static List<Device> toDevices(List<TDevNodeInfor> nodes) {
        List<Device> devices = new ArrayList<Device>();
        Device parent = null;
        for (TDevNodeInfor node : nodes) {
            Device device = toDevice(node);
            if (node.dwParentNodeId == 0) {
                device.setChild(new ArrayList<Device>());
                devices.add(device);
                parent = device;
            } else {
                device.setParentDevId(parent.getDeviceId());
                parent.getChild().add(device);
            }
        }
        return devices;
    }

    /** A device or channel with the link, user and password of its device node. */
    private static Device toDevice(TDevNodeInfor node) {
        PlayNode playNode = new PlayNode();
        playNode.node = node;
        playNode.connecParams = node.connecParams;
        playNode.dev_ch_no = node.iChNo;
        playNode.nodeType = node.iDevChNum > 1 ? PlayNode.TYPE_DVR : PlayNode.TYPE_CAMERA;
        Device device = node.iDevPort == 0
                ? new Device(false, playNode, node.sNodeName, node.sDevId, node.iDevChNum,
                        node.sDevUserName, node.sDevPassword, stream(node.sDevId, node.iDevPort))
                : new Device(false, playNode, node.sNodeName, node.sDevId, node.iDevPort, PROTOCOL,
                        node.iDevChNum, node.sDevUserName, node.sDevPassword, stream(node.sDevId, node.iDevPort));
        device.setDeviceId(String.valueOf(node.dwNodeId));
        device.iChNo = node.iChNo;
        return device;
    }

    /**
     * The channels of a device of the account as child devices, from the last list; null when it has
     * none. The other arguments are not needed: the list already holds the channels.
     */
    public ArrayList<Device> getChildDevices(Device parent, LoginParams params, Device filter, QueryCallback callback)
            throws DataException {
        for (Device device : DeviceCache.devices) {
            if (TextUtils.equals(device.getDeviceId(), parent.getDeviceId())) {
                return device.getChild();
            }
        }
        throw new DataException("not a device of the account: " + parent.getDevicename());
    }

    /**
     * Applies a change the user made to the shown list to DeviceCache and saves the order: type 1
     * moved positions[0] to positions[1], type 2 removed positions[0].
     */
    public void notifyListChanged(int type, int[] positions) {
        if (type == 1) {
            DeviceCache.devices.add(positions[1], DeviceCache.devices.remove(positions[0]));
        } else if (type == 2) {
            DeviceCache.devices.remove(positions[0]);
        }
        StringBuilder ids = new StringBuilder();
        for (Device device : DeviceCache.devices) {
            ids.append(ids.length() == 0 ? "" : ",").append(device.getDeviceId());
        }
        preferences().edit().putString(orderKey(), ids.toString()).commit();
    }

    /** A copy of devices in the saved order; devices it does not name follow in their own order. */
    public List<Device> getSortedDevices(List<Device> devices) {
        final List<String> order = Arrays.asList(preferences().getString(orderKey(), "").split(","));
        List<Device> sorted = new ArrayList<Device>(devices);
        Collections.sort(sorted, new Comparator<Device>() {
            @Override
            public int compare(Device a, Device b) {
                return rank(order, a) - rank(order, b);
            }
        });
        return sorted;
    }

    private static int rank(List<String> order, Device device) {
        int index = order.indexOf(device.getDeviceId());
        return index < 0 ? order.size() : index;
    }

    private static SharedPreferences preferences() {
        return AndroidApplication.getInstance().getSharedPreferences("devices", Context.MODE_PRIVATE);
    }

    private static String orderKey() {
        return "order." + AppSettings.getInstance(AndroidApplication.getInstance()).getUsername();
    }

    /**
     * The server keeps no stream choice, so it is kept here for the user's device at this id (serial
     * or address) and port: Device.streamAll, 0 when none was saved.
     */
    private static int stream(String id, int port) {
        return preferences().getInt(orderKey() + "." + id + ":" + port, 0);
    }

    /** Keeps device.streamAll for its serial (type 0) or address and port (type 1). */
    private static void saveStream(Device device, int type) {
        preferences().edit().putInt(orderKey() + "." + (type == 0 ? device.serial + ":0"
                : device.address + ":" + device.port), device.streamAll).commit();
    }

    /** The devices on the local network; onSuccess(List of DeviceInfo). */
    public void searchDevices(Context context, final QueryCallback callback) {
        callback.onStart();
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<DeviceInfo> found = new ArrayList<DeviceInfo>();
                for (TDevNodeInfor node : AndroidApplication.getInstance().getPlayerClient().SearchLanDevices()) {
                    DeviceInfo info = new DeviceInfo();
                    info.id = node.sDevId;
                    info.name = node.sNodeName == null ? node.sDevId : node.sNodeName;
                    info.ipAddress = node.sDevId;
                    info.port = node.iDevPort;
                    found.add(info);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(found);
                    }
                });
            }
        });
    }
}
