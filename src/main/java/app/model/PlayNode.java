package app.model;

import com.Player.Source.TDevNodeInfor;

import java.io.Serializable;

/**
 * A device's node in the player SDK: the SDK's node record, the connection string the player
 * opens, the channel number and the kind of node.
 */
public class PlayNode implements Serializable {
    /** nodeType of a recorder (DVR or NVR). */
    public static final int TYPE_DVR = 1;
    /** nodeType of a stand-alone camera. */
    public static final int TYPE_CAMERA = 2;

    public TDevNodeInfor node;
    /** What PlayerCore.InitParam opens; the player reports it back as its DeviceNo. */
    public String connecParams;
    public int dev_ch_no;
    /** TYPE_DVR, TYPE_CAMERA or any other value for a directory. */
    public int nodeType;

    /** Online when the node's device state is 1. */
    public boolean isOnline() {
        return node.ucDevState == 1;
    }

    public boolean IsDvr() {
        return nodeType == TYPE_DVR;
    }

    public boolean isCamera() {
        return nodeType == TYPE_CAMERA;
    }
}
