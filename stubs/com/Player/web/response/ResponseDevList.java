package com.Player.web.response;

import com.Player.Source.TDevNodeInfor;
import com.Player.web.websocket.Header;

import java.util.List;

/**
 * Stand-in for the cloud server's device list of the account: each device's node followed by the
 * nodes of its channels (see TDevNodeInfor).
 */
public class ResponseDevList {
    public Header h;
    public List<TDevNodeInfor> nodes;

    public ResponseDevList(int code, List<TDevNodeInfor> nodes) {
        h = new Header(code);
        this.nodes = nodes;
    }
}
