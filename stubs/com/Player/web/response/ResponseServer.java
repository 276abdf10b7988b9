package com.Player.web.response;

import com.Player.web.websocket.Header;

/**
 * Stand-in for the cloud server's reply to the connect request.
 */
public class ResponseServer {
    public Header h;

    public ResponseServer(int code) {
        h = new Header(code);
    }
}
