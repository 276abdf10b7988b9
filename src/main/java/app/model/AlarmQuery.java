package app.model;

/**
 * An alarm search: the device, the time span ("yyyy-MM-dd HH:mm") and the alarm type.
 */
public class AlarmQuery {
    private final String deviceId;
    private final String startTime;
    private final String endTime;
    private final int type;

    public AlarmQuery(String deviceId, String startTime, String endTime, int type) {
        this.deviceId = deviceId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getType() {
        return type;
    }
}
