package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A device of the account (a recorder or a camera) or one of its channels. Channels name their
 * device in parentDevId. Two devices are equal when their names are.
 */
public class Device implements Serializable {
    /** Address or domain (linktype 1). */
    public String address;
    public int port;
    public String username;
    public String pwd;
    /** Serial number (linktype 0). */
    public String serial;
    public int channels;
    public String devicename;
    /** 0: reached by serial number, 1: by address and port. */
    public int linktype;
    /** Live stream (0 to 2) times 2 plus playback stream (0 or 1). */
    public int streamAll;
    /** Live stream: 0 main, 1 sub, 2 third. */
    public int previewStream;
    /** Channel number on the device. */
    public int iChNo;

    private String deviceId;
    private String parentDevId;
    private String folderName;
    private PlayNode playnode;
    private ArrayList<Device> child;
    private boolean directory;
    private boolean stop;

    public Device() {
    }

    /** A device reached by serial number. */
    public Device(boolean directory, PlayNode playnode, String name, String serial, int channels,
                  String username, String pwd, int streamAll) {
        this(directory, playnode, name, channels, username, pwd, streamAll);
        this.serial = serial;
        this.linktype = 0;
    }

    /** A device reached by address and port; vendorId (protocol id) is the same for all and not kept. */
    public Device(boolean directory, PlayNode playnode, String name, String address, int port, int vendorId,
                  int channels, String username, String pwd, int streamAll) {
        this(directory, playnode, name, channels, username, pwd, streamAll);
        this.address = address;
        this.port = port;
        this.linktype = 1;
    }

    /** A device found on the local network. */
    public Device(String deviceId, String name, String address, int port, String serial) {
        this.deviceId = deviceId;
        this.devicename = name;
        this.address = address;
        this.port = port;
        this.serial = serial;
        this.linktype = 1;
    }

    private Device(boolean directory, PlayNode playnode, String name, int channels, String username, String pwd,
                   int streamAll) {
        this.directory = directory;
        this.playnode = playnode;
        this.devicename = name;
        this.channels = channels;
        this.username = username;
        this.pwd = pwd;
        this.streamAll = streamAll;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getParentDevId() {
        return parentDevId;
    }

    public void setParentDevId(String parentDevId) {
        this.parentDevId = parentDevId;
    }

    public PlayNode getPlaynode() {
        return playnode;
    }

    /** The channels of a device, or null. */
    public ArrayList<Device> getChild() {
        return child;
    }

    public void setChild(ArrayList<Device> child) {
        this.child = child;
    }

    public int getChannels() {
        return channels;
    }

    /** The favourites folder the channel is filed in. */
    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getIpAddress() {
        return address;
    }

    public void setIpAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setLinkType(int linktype) {
        this.linktype = linktype;
    }

    public int getStreamAll() {
        return streamAll;
    }

    public int getPreviewStream() {
        return previewStream;
    }

    public void setPreviewStream(int previewStream) {
        this.previewStream = previewStream;
    }

    /** True when the user stopped the window showing this channel. */
    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /** A directory node: it groups channels instead of being a recorder or a camera. */
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        String name = ((Device) o).devicename;
        return devicename == null ? name == null : devicename.equals(name);
    }

    @Override
    public int hashCode() {
        return devicename == null ? 0 : devicename.hashCode();
    }
}
