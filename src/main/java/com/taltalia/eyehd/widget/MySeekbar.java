package com.taltalia.eyehd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.taltalia.eyehd.utils.AppSettings;

/**
 * PTZ speed slider, speed 1 to 10, starting at the stored speed. The camera's delay follows the
 * speed, 75 ms a step (375 ms at speed 5). The user's last choice is stored as the PTZ speed and
 * delay, and kept in ptzSetting for the screen that saves it.
 */
public class MySeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /** Null until the user moves a slider. */
    public static PtzSetting ptzSetting;

    public static class PtzSetting {
        private final int speed;

        PtzSetting(int speed) {
            this.speed = speed;
        }

        public int getSpeed() {
            return speed;
        }

        public int getDelay() {
            return speed * 75;
        }
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(9);
        setProgress(AppSettings.getInstance(context).getPtzSpeed() - 1);
        setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            ptzSetting = new PtzSetting(progress + 1);
            AppSettings.getInstance(getContext()).setPtzSpeed(ptzSetting.getSpeed());
            AppSettings.getInstance(getContext()).setPtzDelay(ptzSetting.getDelay());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
