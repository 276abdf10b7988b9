/*
 * Provides a two-field form for setting the protection password, shown as a child of
 * ConfigFragment. Save checks that both fields are filled and identical. It then stores the
 * enabled flag and the password in AppSettings and pops the parent's child back stack. Back pops
 * the same stack without saving. The global AppState.isPassProtectSetting is true from view
 * creation until onDestroy, so other code can tell that this form exists.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.common.AppState;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

public class PasswordProtectSettingFragment extends BaseFrg implements View.OnClickListener {

    private View rootView;
    private ImageView backButton;
    private Button saveButton;
    private EditText passwordInput;
    private EditText confirmInput;
    private String password;
    private String confirmPassword;
    private ConfigFragment configFragment;

    private void setListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        saveButton = (Button) rootView.findViewById(R.id.bt_save_setting_pwd);
        passwordInput = (EditText) rootView.findViewById(R.id.et_input_pass);
        confirmInput = (EditText) rootView.findViewById(R.id.et_confirm_pass);
    }

    @Override
    public void onClick(View v) {
        // The parent is looked up lazily. The cast requires it to be a ConfigFragment, whose child
        // manager holds this fragment's back-stack entry.
        if (configFragment == null) {
            configFragment = (ConfigFragment) getParentFragment();
        }
        switch (v.getId()) {
            case R.id.iv_back:
                // This pops the top transaction of the parent's child fragment manager, and
                // nothing is stored.
                configFragment.getChildFragmentManager().popBackStack();
                break;
            case R.id.bt_save_setting_pwd:
                password = passwordInput.getText().toString();
                confirmPassword = confirmInput.getText().toString();
                // The checks run in order: empty password, then empty confirmation (same input_pwd
                // message), then mismatch. For example, "abc"/"" shows input_pwd and "abc"/"abd"
                // shows different_password. The comparison is exact, so "abc " and "abc" differ.
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), getString(R.string.input_pwd),
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(getActivity(), getString(R.string.input_pwd),
                            Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirmPassword)) {
                    Toast.makeText(getActivity(), getString(R.string.different_password),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The flag and the password are written only after every check has passed.
                    // Then the form closes itself through the parent's back stack.
                    AppSettings.getInstance(getActivity()).setPassProtectEnabled(true);
                    AppSettings.getInstance(getActivity()).setPassProtectPassword(password);
                    configFragment.getChildFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_pass_protect, null);
        initViews();
        setListeners();
        // This is set when the view is created, not in onCreate, and it is cleared only in
        // onDestroy. It therefore stays true while the view is torn down on the back stack.
        AppState.isPassProtectSetting = true;
        Logger.info("popBackStack onCreate");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.isPassProtectSetting = false;
    }

}
