package com.Player.web.response;

import com.Player.web.websocket.Header;

/**
 * Stand-in for the cloud server's reply about an account: its e-mail address.
 */
public class ResponseQueryUserInfo {
    public Header h;
    public String email;

    public ResponseQueryUserInfo(int code, String email) {
        h = new Header(code);
        this.email = email;
    }
}
