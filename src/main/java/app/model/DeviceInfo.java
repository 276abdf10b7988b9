package app.model;

/**
 * A device found by the local network search.
 */
public class DeviceInfo {
    public String id;
    public String name;
    public String ipAddress;
    public int port;
    public String serial;
    /** Group the device reports; null or empty when ungrouped. */
    public String group;
}
