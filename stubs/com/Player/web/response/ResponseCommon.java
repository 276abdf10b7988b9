package com.Player.web.response;

import com.Player.web.websocket.Header;

/**
 * Stand-in for the cloud server's reply to a request that returns nothing but its outcome.
 */
public class ResponseCommon {
    public Header h;

    public ResponseCommon(int code) {
        h = new Header(code);
    }
}
