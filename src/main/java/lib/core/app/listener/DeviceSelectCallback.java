package lib.core.app.listener;

import app.model.Device;

/**
 * Told when a channel is checked or unchecked in a device list.
 */
public interface DeviceSelectCallback {
    /** Returns false when the selection is full, so the channel stays unchecked. */
    boolean onDeviceSelected(Device device);

    void onDeviceDeselected(Device device);
}
