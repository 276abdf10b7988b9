package app.listener.callback;

import app.client.core.common.LightMode;

import com.taltalia.eyehd.fragment.BaseWindowFragment;
import com.taltalia.eyehd.utils.AlarmOutput;

/**
 * The play screens push the state of the selected window to a menu through this. Every method
 * does nothing here; each menu overrides the ones it shows.
 */
public abstract class LightController {

    /** Windows per page. */
    public void changeWindowCount(int count) {
    }

    /** True while some window plays: the menu offers "close all", otherwise "play all". */
    public void setEnabled(boolean playing) {
    }

    public void setVoiceState(boolean on) {
    }

    /** Talk (push to talk) state. */
    public void setPptActive(boolean on) {
    }

    public void setRecordingState(boolean recording) {
    }

    /** Live stream type: 0 main, 1 sub, 2 third. */
    public void setStreamType(int type) {
    }

    /** 0 tile, 1 corridor (fit centre). */
    public void setScaleMode(int mode) {
    }

    /** changed: the mode was picked by the user and must be sent to the device. */
    public void onLightModeChanged(LightMode mode, boolean changed) {
    }

    public void resetMode(BaseWindowFragment.WindowMode mode) {
    }

    public void onExitFullScreen() {
    }

    public void onAlarmOutputChanged(AlarmOutput output) {
    }

    public void onCloseWindow(boolean pause) {
    }

    public void onPauseChanged(boolean pause) {
    }
}
