package com.Player.Core;

import com.Player.Source.Date_Time;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TVideoFile;

import java.util.List;

/**
 * Stand-in for the device SDK's client: the app-wide entry to the devices of {@link DeviceTable}.
 */
public class PlayerClient {
    /** Kind of an alarm notify slot that pushes to a phone (0 = empty slot). */
    public static final int NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH = 1;

    /**
     * The connection string of one channel (from 0) that PlayerCore.InitParam takes; port 0 for a
     * device reached by serial id.
     */
    public static String connecParams(String id, int port, int channel, String user, String password) {
        return id + ":" + port + ":" + channel + ":" + user + ":" + password;
    }

    /** The channel count of a device reached by serial id; -101 for a wrong user or password, -1 for an unknown device. */
    public int CameraGetDevChNum(String serial, String user, String pwd) {
        return CameraGetDevChNum(0, serial, 0, user, pwd);
    }

    /** As above for a device reached by address and port; every device speaks the protocol the app names (1009). */
    public int CameraGetDevChNum(int protocol, String address, int port, String user, String pwd) {
        DeviceTable.Device device = DeviceTable.find(address, port);
        return device == null ? -1 : device.login(user, pwd);
    }

    /** A custom command (see DeviceTable.Device.custom) to the device with this serial id. */
    public byte[] CallCustomFunc(String key, int action, byte[] value) {
        DeviceTable.Device device = DeviceTable.find(key, 0);
        return device == null ? null : device.custom(action, value);
    }

    /**
     * The recordings of the channel from start to end of the given type (bits; 255 = all), in time
     * order; null when the device refuses the connection string.
     */
    public List<TVideoFile> SearchRecFiles(String connecParams, Date_Time start, Date_Time end, int fileType) {
        DeviceTable.Link link = DeviceTable.open(connecParams);
        return link.state != 2 ? null
                : link.device.recordings(connecParams, start.toMillis(), end.toMillis(), fileType);
    }

    /** The devices on the local network (those reached by address). */
    public List<TDevNodeInfor> SearchLanDevices() {
        return DeviceTable.lan();
    }

    /** Holds no connection of its own, so nothing is freed and the client stays usable. */
    public void RealseClient() {
    }
}
