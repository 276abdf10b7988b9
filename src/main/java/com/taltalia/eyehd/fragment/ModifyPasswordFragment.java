/*
 * Changes the stored pass-protect password through a three-field form shown in ConfigFragment's
 * child fragment stack. Save checks, in order, that the old password matches AppSettings, then
 * that the new password and its confirmation are non-empty and equal. It shows a toast and stops
 * at the first failure. On success it marks the password as changed, stores the new one and pops
 * back. AppState.isModifyingPassword is true from onCreateView until onDestroy.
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
import com.spcprocloudhd.eyehd.R;

public class ModifyPasswordFragment extends BaseFrg implements View.OnClickListener {

    private View rootView;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmInput;
    private Button saveButton;
    private ImageView backButton;
    /**
     * Read fresh from the inputs on each save click.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private ConfigFragment configFragment;

    private void bindListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void findViews() {
        oldPasswordInput = (EditText) rootView.findViewById(R.id.et_input_old_pass);// 原始密码
        newPasswordInput = (EditText) rootView.findViewById(R.id.et_input_new_pass);// 密码
        confirmInput = (EditText) rootView.findViewById(R.id.et_confirm_new_pass_protect);// 确认
        saveButton = (Button) rootView.findViewById(R.id.bt_save_modify_pwd);// 保存
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);// 返回
    }

    @Override
    public void onClick(View v) {
        if(configFragment == null){
            // The parent is looked up on the first click, and the cast requires it to be a
            // ConfigFragment.
            configFragment = (ConfigFragment) getParentFragment();
        }
        int id = v.getId();
        if (id == R.id.bt_save_modify_pwd) {

            oldPassword = oldPasswordInput.getText().toString();
            newPassword = newPasswordInput.getText().toString();
            confirmPassword = confirmInput.getText().toString();

            // An empty old password is rejected before any comparison. The comparison is an exact,
            // case-sensitive equals against the stored value.
            if (TextUtils.isEmpty(oldPassword) || !AppSettings.getInstance(getActivity()).getPassProtectPassword().equals(oldPassword)) {
                Toast.makeText(getActivity(), getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR), Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(newPassword)) {
                Toast.makeText(getActivity(), getString(R.string.input_pwd), Toast.LENGTH_SHORT).show();
                return;
            }

            // An empty confirmation gets the same message as an empty new password.
            if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(getActivity(), getString(R.string.input_pwd), Toast.LENGTH_SHORT).show();
                return;
            }

            // Example: new "abc" with confirmation "abd" shows the different_password toast and
            // saves nothing.
            if (!confirmPassword.equals(newPassword)) {
                Toast.makeText(getActivity(), getString(R.string.different_password), Toast.LENGTH_SHORT).show();
                return;
            }

            // Both settings are written only after every check has passed.
            AppSettings.getInstance(getActivity())
                    .setPasswordChanged(true);

            AppSettings.getInstance(getActivity())
                    .setPassProtectPassword(newPassword);
            configFragment.getChildFragmentManager().popBackStack();
        } else if (id == R.id.iv_back) {
            configFragment.getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_modify_password, null);
        findViews();
        bindListeners();
        // Raised here and cleared in onDestroy rather than onDestroyView, so it stays true for the
        // fragment's whole life once its first view is created.
        AppState.isModifyingPassword = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.isModifyingPassword = false;
    }
}
