package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud server's reply to an alarm query: one page of alarms, newest first.
 */
public class ResponseAlarmList {
    public Header h;
    public List<Alarm> alarms = new ArrayList<>();

    public ResponseAlarmList(int code) {
        h = new Header(code);
    }

    /** One alarm message: the node and name of its device, the channel (from 0), the alarm code and its time. */
    public static class Alarm implements Serializable {
        public String id;
        public int nodeId;
        public String devName;
        public int channel;
        public int type;
        public long time;
    }
}
