package com.Player.Source;

import java.io.Serializable;

/**
 * Stand-in for the device SDK's node record. The cloud's device list gives one node per device
 * (dwParentNodeId 0, its id or address in sDevId, iDevPort 0 for a device reached by serial id)
 * followed by one node per channel (dwParentNodeId = the device's node, iChNo from 0, connecParams
 * for PlayerCore.InitParam). PlayerCore.CameraQueryChInfo fills iChNo and streamtype; the LAN
 * search fills sDevId, iDevPort and iDevChNum.
 */
public class TDevNodeInfor implements Serializable {
    public int dwNodeId, dwParentNodeId;
    /** 2 = reached by serial id through the relay server, 0 = by address and port. */
    public int iConnMode;
    /** 1 = online. */
    public int ucDevState;
    public int iChNo, streamtype;
    public int iDevPort, iDevChNum;
    public String sNodeName, sDevId, sDevUserName, sDevPassword, connecParams;
}
