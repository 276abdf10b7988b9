package com.yanzhenjie.permission;

/**
 * Stand-in for the permission library's action: called with the permissions granted or denied.
 */
public interface a_2<T> {
    void a(T t);
}
