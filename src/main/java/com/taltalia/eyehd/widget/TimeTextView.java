/*
 * Text view that breaks any text longer than 10 characters onto two lines at that position,
 * leaving shorter or empty text as it is.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimeTextView extends TextView{

    public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        StringBuilder stringBuilder = new StringBuilder(text == null ? "" : text);
        // Example: a 19-character text gets a newline after its first 10 characters and shows as
        // 10 + 9.
        if (!TextUtils.isEmpty(stringBuilder) && stringBuilder.length() > 10) {
            stringBuilder.insert(10,"\n");
        }
        super.setText(stringBuilder, type);
    }
}
