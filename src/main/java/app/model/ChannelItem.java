package app.model;

import lib.core.app.listener.DeviceSelectCallback;

/**
 * A channel row of the device tree. Checking or unchecking it changes its group's checked
 * count and, when asked to, tells the listener, which may refuse the check.
 */
public class ChannelItem {
    private final Device device;
    private DeviceGroup group;
    private DeviceSelectCallback listener;
    private boolean checked;

    public ChannelItem(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * With notify, the listener is told first; a check it refuses leaves the item unchecked. The
     * group's count follows every change (set the group after restoring a check, or count it).
     */
    public void setChecked(boolean checked, boolean notify) {
        if (this.checked == checked) {
            return;
        }
        if (notify && listener != null) {
            if (!checked) {
                listener.onDeviceDeselected(device);
            } else if (!listener.onDeviceSelected(device)) {
                return;
            }
        }
        this.checked = checked;
        if (group != null) {
            if (checked) {
                group.incrementChecked();
            } else {
                group.decrementChecked();
            }
        }
    }

    public void toggleChecked() {
        setChecked(!checked, true);
    }

    public void setGroup(DeviceGroup group) {
        this.group = group;
    }

    public void setListener(DeviceSelectCallback listener) {
        this.listener = listener;
    }
}
