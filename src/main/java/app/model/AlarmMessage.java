package app.model;

/**
 * An alarm a device raised, as the alarm server lists it.
 */
public class AlarmMessage {
    private String alarm_id;
    private String dev_name;
    /** "yyyy-MM-dd HH:mm:ss". */
    private String alarm_time;
    private int alarm_event;

    public AlarmMessage(String alarmId, String devName, int event, String time) {
        this.alarm_id = alarmId;
        this.dev_name = devName;
        this.alarm_event = event;
        this.alarm_time = time;
    }

    public String getAlarm_id() {
        return alarm_id;
    }

    /** Name of the device that raised the alarm. */
    public String getDev_name() {
        return dev_name;
    }

    public String getAlarm_time() {
        return alarm_time;
    }

    /** Alarm type code. */
    public int getAlarm_event() {
        return alarm_event;
    }
}
