/*
 * Inflates the login layout and does nothing else; the class is marked deprecated.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

@Deprecated
public class LoginFragment extends BaseFrg implements View.OnTouchListener {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_login_new, container, false);

        return rootView;
    }

    /**
     * Returning false means this listener never consumes a touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
