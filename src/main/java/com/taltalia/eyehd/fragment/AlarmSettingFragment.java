/*
 * Binds three check boxes, vibration, sound and no-disturb, to the values kept by AppSettings.
 * Each change is written back at once, and turning no-disturb on unchecks and disables the other
 * two.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.common.AppState;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.spcprocloudhd.eyehd.R;

public class AlarmSettingFragment extends BaseFrg implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private View rootView;
    /**
     * Vibration and sound are disabled whenever no-disturb is on, both at start-up and after a
     * toggle.
     */
    private CheckBox cbVibration, cbSound, cbNoDisturb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm_setting, null);
        // initViews sets the saved states before bindListeners attaches listeners, so loading the
        // values writes nothing back to AppSettings.
        initViews();
        bindListeners();
        // Marks the settings as changed whenever this view is created, even if no box is touched.
        AppState.settingsChanged = true;
        return rootView;
    }

    private void bindListeners() {
        cbVibration.setOnCheckedChangeListener(this);
        cbSound.setOnCheckedChangeListener(this);
        cbNoDisturb.setOnCheckedChangeListener(this);
    }

    private void initViews() {
        cbVibration = (CheckBox) rootView.findViewById(R.id.cb_vibration);
        cbSound = (CheckBox) rootView.findViewById(R.id.notification_sound);
        cbNoDisturb = (CheckBox) rootView.findViewById(R.id.cb_no_disturb);

        cbVibration.setChecked(AppSettings.getInstance(getActivity()).isVibrationOn());
        cbSound.setChecked(AppSettings.getInstance(getActivity()).isSoundOn());
        cbNoDisturb.setChecked(AppSettings.getInstance(getActivity()).isNoDisturb());
        // Keeps the disabled state in step with a saved no-disturb value.
        if(AppSettings.getInstance(getActivity()).isNoDisturb()) {
        	cbSound.setEnabled(false);
        	cbVibration.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    /**
     * Each box writes its own setting. Setting the box to the state it already has does not fire
     * the listener again, because CompoundButton notifies only on an actual change.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.cb_vibration:
            cbVibration.setChecked(isChecked);
            AppSettings.getInstance(getActivity()).setVibrationOn(isChecked);
            break;
        case R.id.notification_sound:
            cbSound.setChecked(isChecked);
            AppSettings.getInstance(getActivity()).setSoundOn(isChecked);
            break;
        case R.id.cb_no_disturb:
            if (isChecked) {
                // When vibration or sound was checked, this setChecked re-enters onCheckedChanged
                // through that box's case, which writes the same false value.
                cbVibration.setChecked(!isChecked);
                AppSettings.getInstance(getActivity()).setVibrationOn(!isChecked);

                cbSound.setChecked(!isChecked);
                AppSettings.getInstance(getActivity()).setSoundOn(!isChecked);

                cbSound.setEnabled(false);
                cbVibration.setEnabled(false);
            }else{
            	// Turning no-disturb off only re-enables the boxes; they stay unchecked until the
            	// user checks them.
            	cbSound.setEnabled(true);
            	cbVibration.setEnabled(true);
            }
           
        	cbNoDisturb.setChecked(isChecked);
            AppSettings.getInstance(getActivity()).setNoDisturb(isChecked);            
            break;
        }
    }

}
