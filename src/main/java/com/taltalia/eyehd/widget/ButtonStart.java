package com.taltalia.eyehd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The guide's start button.
 */
public class ButtonStart extends Button {

    public ButtonStart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
