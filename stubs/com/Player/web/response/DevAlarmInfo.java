package com.Player.web.response;

import com.Player.web.websocket.Header;

/**
 * Stand-in for the cloud server's alarm-push settings of a device: notify state (1 = on), the
 * alarm codes it notifies of ("2,10") and six notify slots, each a kind
 * (PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH, 0 = empty) and its parameter (a push token).
 */
public class DevAlarmInfo {
    public Header h;
    public int notifyState;
    public String alarmTypes;
    public int[] notifyTypes = new int[6];
    public String[] notifyParams = new String[6];

    public DevAlarmInfo(int code) {
        h = new Header(code);
    }
}
