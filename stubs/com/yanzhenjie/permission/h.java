package com.yanzhenjie.permission;

/**
 * Stand-in for the permission library's settings page.
 */
public final class h {

    /** Called when the user comes back from the app's settings page. */
    public interface a_2 {
        void a();
    }
}
