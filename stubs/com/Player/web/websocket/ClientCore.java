package com.Player.web.websocket;

import android.content.Context;
import android.os.Handler;

import com.Player.Core.DeviceTable;
import com.Player.Core.PlayerClient;
import com.Player.Source.LogOut;
import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.ResponseAlarmList;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseDevList;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud server and the device SDK's connection to it: a small server inside the
 * app's process. It keeps the accounts (user, password, e-mail), each account's devices, their
 * alarm messages and alarm-push settings in cloud.dat under the app's files directory, and answers
 * each request on the caller's Handler with msg.obj a Response… (or DevAlarmInfo) whose h.e is 200
 * when done, else 400 (user, password or device id missing), 401 (not logged in, wrong password),
 * 404 (no such account or device), 409 (user name taken, device already in the account, no free
 * notify slot), 500 (store unreadable or unwritable) or 503 (not connected). Devices are named by
 * their node id; channel nodes are numbered node * 1000 + channel + 1.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();
    /** The app's context, from connect; NetTool asks it for the connectivity. */
    Context context;
    private Store store;
    private Account account;

    public static ClientCore getInstance() {
        return INSTANCE;
    }

    /** 2 once connected, else 0. */
    public synchronized int QueryP2pServerConnState() {
        return store == null ? 0 : 2;
    }

    /** The relay and the user-auth server, on the host of the system property cloud.server (this machine unless set). */
    public String[] getCurrentServer() {
        String host = System.getProperty("cloud.server", "127.0.0.1");
        return new String[]{host + ":8800", host + ":8801"};
    }

    /** (Re)starts the server on the store in the app's files directory, logged out; replies ResponseServer. */
    public synchronized void connect(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        int code = 200;
        File file = new File(this.context.getFilesDir(), "cloud.dat");
        store = file.exists() ? null : new Store();
        account = null;
        if (store == null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                store = (Store) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                LogOut.log("cloud store unreadable: " + e);
                code = 500;
            }
        }
        reply(handler, new ResponseServer(code));
    }

    public synchronized void register(String user, String password, String email, Handler handler) {
        int code = check(false);
        if (code == 200) {
            code = isEmpty(user) || isEmpty(password) ? 400 : store.users.containsKey(user) ? 409 : 200;
        }
        if (code == 200) {
            Account created = new Account();
            created.password = password;
            created.email = email;
            store.users.put(user, created);
            code = save();
        }
        reply(handler, new ResponseCommon(code));
    }

    public synchronized void login(String user, String password, Handler handler) {
        int code = check(false);
        Account found = code == 200 ? store.users.get(user) : null;
        if (code == 200) {
            code = found == null ? 404 : found.password.equals(password) ? 200 : 401;
        }
        if (code == 200) {
            account = found;
        }
        reply(handler, new ResponseCommon(code));
    }

    public synchronized void logout(Handler handler) {
        int code = check(false);
        account = null;
        reply(handler, new ResponseCommon(code));
    }

    /** Mails the account's password to its e-mail address (appended to mail.txt); replies that address. */
    public synchronized void sendPasswordMail(String user, Handler handler) {
        int code = check(false);
        Account found = code == 200 ? store.users.get(user) : null;
        if (code == 200 && found == null) {
            code = 404;
        } else if (code == 200) {
            try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "mail.txt"), true)) {
                out.write("To: " + found.email + "\nThe password of " + user + " is " + found.password + "\n\n");
            } catch (IOException e) {
                code = 500;
            }
        }
        reply(handler, new ResponseQueryUserInfo(code, found == null ? null : found.email));
    }

    public synchronized void getDevList(Handler handler) {
        int code = check(true);
        List<TDevNodeInfor> nodes = new ArrayList<>();
        for (int i = 0; code == 200 && i < account.devices.size(); i++) {
            Device device = account.devices.get(i);
            TDevNodeInfor node = node(device, device.node, 0, device.name);
            node.iDevChNum = device.channels;
            nodes.add(node);
            for (int channel = 0; channel < device.channels; channel++) {
                node = node(device, device.node * 1000 + channel + 1, device.node, device.name + " CH" + (channel + 1));
                node.iChNo = channel;
                node.connecParams = PlayerClient.connecParams(device.id, device.port, channel, device.user, device.password);
                nodes.add(node);
            }
        }
        reply(handler, new ResponseDevList(code, nodes));
    }

    private static TDevNodeInfor node(Device device, int id, int parent, String name) {
        TDevNodeInfor node = new TDevNodeInfor();
        node.dwNodeId = id;
        node.dwParentNodeId = parent;
        node.sNodeName = name;
        node.sDevId = device.id;
        node.iDevPort = device.port;
        node.sDevUserName = device.user;
        node.sDevPassword = device.password;
        node.iConnMode = device.port == 0 ? 2 : 0;
        node.ucDevState = DeviceTable.find(device.id, device.port) == null ? 0 : 1;
        return node;
    }

    /** Adds a device by serial id (port 0) or by address and port. */
    public synchronized void addDevice(String name, String id, int port, int channels, String user, String password, Handler handler) {
        int code = check(true);
        if (code == 200) {
            code = isEmpty(id) ? 400 : 200;
            for (Device device : account.devices) {
                if (device.id.equals(id) && device.port == port) {
                    code = 409;
                }
            }
        }
        if (code == 200) {
            Device device = new Device();
            device.node = store.next++;
            account.devices.add(device);
            set(device, name, id, port, channels, user, password);
            code = save();
        }
        reply(handler, new ResponseCommon(code));
    }

    public synchronized void modifyDevice(String nodeId, String name, String id, int port, int channels, String user, String password, Handler handler) {
        Device device = find(nodeId, null);
        int code = check(device);
        if (code == 200 && isEmpty(id)) {
            code = 400;
        }
        if (code == 200) {
            set(device, name, id, port, channels, user, password);
            code = save();
        }
        reply(handler, new ResponseCommon(code));
    }

    private static void set(Device device, String name, String id, int port, int channels, String user, String password) {
        device.name = name;
        device.id = id;
        device.port = port;
        device.channels = channels;
        device.user = user;
        device.password = password;
    }

    public synchronized void deleteDevice(String nodeId, Handler handler) {
        Device device = find(nodeId, null);
        int code = check(device);
        if (code == 200) {
            account.devices.remove(device);
            code = save();
        }
        reply(handler, new ResponseCommon(code));
    }

    /** Sets the channel count of the device with this node id (or, failing that, this device id). */
    public synchronized void modifyDevNum(String nodeId, String devId, int channels, Handler handler) {
        Device device = find(nodeId, devId);
        int code = check(device);
        if (code == 200) {
            device.channels = channels;
            code = save();
        }
        reply(handler, new ResponseCommon(code));
    }

    /**
     * One page (from 0) of the alarms of the device with this node id (null = every device of the
     * account) from start to end (ms) of an alarm code (0 = every code), newest first.
     */
    public synchronized void queryAlarms(String nodeId, long start, long end, int type, int page, int pageSize, Handler handler) {
        ResponseAlarmList reply = new ResponseAlarmList(check(true));
        List<ResponseAlarmList.Alarm> found = new ArrayList<>();
        for (int i = 0; reply.h.e == 200 && i < account.devices.size(); i++) {
            Device device = account.devices.get(i);
            for (ResponseAlarmList.Alarm alarm : device.alarms) {
                if ((nodeId == null || nodeId.equals(String.valueOf(device.node)))
                        && alarm.time >= start && alarm.time <= end && (type == 0 || alarm.type == type)) {
                    found.add(alarm);
                }
            }
        }
        Collections.sort(found, new Comparator<ResponseAlarmList.Alarm>() {
            @Override
            public int compare(ResponseAlarmList.Alarm a, ResponseAlarmList.Alarm b) {
                return Long.compare(b.time, a.time);
            }
        });
        int from = Math.min(found.size(), page * pageSize);
        reply.alarms.addAll(found.subList(from, Math.min(found.size(), from + pageSize)));
        reply(handler, reply);
    }

    /** Deletes the account's alarms with these ids (null = all of them). */
    public synchronized void deleteAlarms(String[] alarmIds, Handler handler) {
        int code = check(true);
        List<String> ids = alarmIds == null ? null : Arrays.asList(alarmIds);
        for (int i = 0; code == 200 && i < account.devices.size(); i++) {
            for (Iterator<ResponseAlarmList.Alarm> it = account.devices.get(i).alarms.iterator(); it.hasNext(); ) {
                String id = it.next().id;
                if (ids == null || ids.contains(id)) {
                    it.remove();
                }
            }
        }
        reply(handler, new ResponseCommon(code == 200 ? save() : code));
    }

    /** The alarm-push settings of the device with this node id; replies DevAlarmInfo. */
    public synchronized void getAlarmPush(String nodeId, Handler handler) {
        Device device = find(nodeId, null);
        DevAlarmInfo info = new DevAlarmInfo(check(device));
        if (info.h.e == 200) {
            info.notifyState = device.notifyState;
            info.alarmTypes = device.alarmTypes;
            info.notifyTypes = device.notifyTypes.clone();
            info.notifyParams = device.notifyParams.clone();
        }
        reply(handler, info);
    }

    /**
     * Sets whether the device notifies (1) or not and of which alarm codes (0s left out); a push
     * token takes a phone-push slot when notifying is on and leaves it when off.
     */
    public synchronized void setAlarmPush(String nodeId, int enable, int[] types, String pushToken, Handler handler) {
        Device device = find(nodeId, null);
        int code = check(device);
        if (code == 200) {
            StringBuilder table = new StringBuilder();
            for (int type : types) {
                if (type != 0) {
                    table.append(table.length() == 0 ? "" : ",").append(type);
                }
            }
            device.notifyState = enable;
            device.alarmTypes = table.toString();
            int slot = Arrays.asList(device.notifyParams).indexOf(pushToken);
            if (pushToken != null && enable != 1 && slot >= 0) {
                device.notifyTypes[slot] = 0;
                device.notifyParams[slot] = null;
            } else if (pushToken != null && enable == 1 && slot < 0) {
                slot = Arrays.asList(device.notifyParams).indexOf(null);
                code = slot < 0 ? 409 : 200;
                if (slot >= 0) {
                    device.notifyTypes[slot] = PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH;
                    device.notifyParams[slot] = pushToken;
                }
            }
            code = code == 200 ? save() : code;
        }
        reply(handler, new ResponseCommon(code));
    }

    /**
     * What a device calls when one of its channels (from 0) raises an alarm of a code: the alarm
     * goes to every account holding the device with this serial id or address. Returns to how many;
     * 0 while the server is not connected.
     */
    public synchronized int raiseAlarm(String devId, int channel, int type) {
        int count = 0;
        for (Account holder : store == null ? Collections.<Account>emptyList() : store.users.values()) {
            for (Device device : holder.devices) {
                if (device.id.equals(devId)) {
                    ResponseAlarmList.Alarm alarm = new ResponseAlarmList.Alarm();
                    alarm.id = String.valueOf(store.next++);
                    alarm.nodeId = device.node;
                    alarm.devName = device.name;
                    alarm.channel = channel;
                    alarm.type = type;
                    alarm.time = System.currentTimeMillis();
                    device.alarms.add(alarm);
                    count++;
                }
            }
        }
        if (count > 0) {
            save();
        }
        return count;
    }

    private int check(boolean loggedIn) {
        return store == null ? 503 : loggedIn && account == null ? 401 : 200;
    }

    /** As check(true), and 404 when the device was not found. */
    private int check(Device device) {
        int code = check(true);
        return code == 200 && device == null ? 404 : code;
    }

    private Device find(String nodeId, String devId) {
        for (int i = 0; account != null && i < account.devices.size(); i++) {
            Device device = account.devices.get(i);
            if (String.valueOf(device.node).equals(nodeId)) {
                return device;
            }
        }
        for (int i = 0; account != null && devId != null && i < account.devices.size(); i++) {
            if (account.devices.get(i).id.equals(devId)) {
                return account.devices.get(i);
            }
        }
        return null;
    }

    private int save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), "cloud.dat")))) {
            out.writeObject(store);
            return 200;
        } catch (IOException e) {
            LogOut.log("cloud store not written: " + e);
            return 500;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static void reply(Handler handler, Object response) {
        handler.sendMessage(handler.obtainMessage(0, response));
    }

    private static class Store implements Serializable {
        int next = 1;
        Map<String, Account> users = new HashMap<>();
    }

    private static class Account implements Serializable {
        String password, email;
        List<Device> devices = new ArrayList<>();
    }

    private static class Device implements Serializable {
        int node;
        String name, id, user, password;
        int port, channels;
        int notifyState;
        String alarmTypes = "";
        int[] notifyTypes = new int[6];
        String[] notifyParams = new String[6];
        List<ResponseAlarmList.Alarm> alarms = new ArrayList<>();
    }
}
