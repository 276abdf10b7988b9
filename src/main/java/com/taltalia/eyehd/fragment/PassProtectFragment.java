/*
 * Shows the password-protection switch and a "modify password" entry. It hands both clicks to the
 * parent ConfigFragment. The checkbox and the entry's text colour are re-read from the stored
 * AppSettings flag on every resume. This fragment never writes that flag itself, so the parent's
 * screens decide whether a toggle takes effect.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

public class PassProtectFragment extends BaseFrg implements View.OnClickListener {

    private CheckBox passProtectCheck;
    private LinearLayout modifyLayout;
    private TextView modifyText;
    private View rootView;
    private ConfigFragment configFragment;

    private void setListeners() {
        passProtectCheck.setOnClickListener(this);
        modifyLayout.setOnClickListener(this);
    }

    private void initViews() {
        passProtectCheck = (CheckBox) rootView.findViewById(R.id.cb_pass_protect);
        modifyText = (TextView) rootView.findViewById(R.id.tv_modify_pass_protect);
        modifyLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_modify_pass_protect);
    }

    @Override
    public void onClick(View v) {
        // The parent is looked up lazily on the first click. The cast requires the parent fragment
        // to be a ConfigFragment.
        if (configFragment == null) {
            configFragment = (ConfigFragment) getParentFragment();
        }
        switch (v.getId()) {
            case R.id.cb_pass_protect:
                // A click has already flipped the box, so isChecked() gives the new state: checked
                // calls showPasswordProtectSetting, unchecked calls showCancelPass.
                if (passProtectCheck.isChecked()) {
                    configFragment.showPasswordProtectSetting();
                } else {
                    configFragment.showCancelPass();
                }
                break;

            case R.id.linearlayout_modify_pass_protect:
                // The modify entry does nothing while protection is off, which matches its faded
                // text set in onResume.
                if (AppSettings.getInstance(getActivity()).isPassProtectEnabled()) {
                    configFragment.showModifyPassword();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info("onCreateView ");
        // A null parent means the layout_ attributes on the XML root are not applied against the
        // container.
        rootView = inflater.inflate(R.layout.fragment_pass_protect_main, null);
        initViews();
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The modify entry is black while protection is enabled, and faded while it is off.
        if (AppSettings.getInstance(getActivity()).isPassProtectEnabled()) {
            modifyText.setTextColor(getResources().getColor(R.color.black));
        } else {
            modifyText.setTextColor(getResources().getColor(R.color.desalt_textcolor));
        }
        // Setting the box from the stored flag undoes any toggle that was not saved once this
        // fragment resumes again.
        passProtectCheck.setChecked(AppSettings.getInstance(getActivity()).isPassProtectEnabled());
    }

}
