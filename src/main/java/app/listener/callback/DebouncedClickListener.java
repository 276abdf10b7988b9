/*
 * Passes a click to onSafeClick only when more than 1000 ms have passed since the last accepted
 * click. Only accepted clicks reset the timer.
 */
package app.listener.callback;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 1000) { // 1秒内的重复点击被忽略
            // A steady stream of fast taps still lets one click through about every second,
            // because rejected taps do not move the timestamp.
            lastClickTime = currentTime;
            onSafeClick(v);
        }
    }
    public abstract void onSafeClick(View v);
}
