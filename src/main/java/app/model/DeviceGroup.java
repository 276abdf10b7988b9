package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row of the device tree: a device with its channels, or a favourites folder (no
 * device). It counts its checked channels; its own check box is set by the list.
 */
public class DeviceGroup {
    private final Device device;
    private final String name;
    private final List<ChannelItem> channels = new ArrayList<ChannelItem>();
    private int checkedCount;
    private boolean checked;

    public DeviceGroup(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    public void addChannel(ChannelItem channel) {
        channels.add(channel);
    }

    public ChannelItem getChannel(int index) {
        return channels.get(index);
    }

    public int getChannelCount() {
        return channels.size();
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /** Counts one more checked channel. */
    public void incrementChecked() {
        checkedCount++;
    }

    void decrementChecked() {
        checkedCount--;
    }

    /** The group's device, or null for a folder. */
    public Device getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
