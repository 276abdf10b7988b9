package com.Player.web.websocket;

/**
 * Stand-in for the cloud server's reply header: e is 200 when the request was done, else the
 * error code (see ClientCore).
 */
public class Header {
    public int e;

    public Header(int e) {
        this.e = e;
    }
}
