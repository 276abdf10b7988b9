/*
 * Lets the user turn off password protection by re-entering the stored password, from inside a
 * parent ConfigFragment whose child back stack it pops to close itself. onCreateView inflates and
 * wires the view and raises the shared AppState.cancelPassShowing flag, which onDestroy lowers. A
 * non-empty entry that equals the stored password disables protection and clears the stored
 * password before closing; any other entry shows an error toast and leaves the screen open.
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

public class CancelPassFragment extends BaseFrg implements View.OnClickListener {

	private EditText passwordInput;
	private ImageView backButton;
	private Button saveButton;
	private String inputPassword;
	private View rootView;
	private ConfigFragment configFragment;

	private void setListeners() {

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	private void findViews() {
		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		saveButton = (Button) rootView.findViewById(R.id.bt_save_cancel_pwd);
		passwordInput = (EditText) rootView
				.findViewById(R.id.et_input_pass_cancel);

	}

	@Override
	public void onClick(View v) {
		// The parent is looked up on the first click and cached; the cast assumes this fragment is
		// always hosted as a child of a ConfigFragment.
		if (null == configFragment) {
			configFragment = (ConfigFragment) getParentFragment();
		}
		switch (v.getId()) {
		case R.id.iv_back:
			configFragment.getChildFragmentManager().popBackStack();
			break;
		case R.id.bt_save_cancel_pwd:
			inputPassword = passwordInput.getText().toString();
			// An empty entry is rejected here before the stored password is read.
			if (!TextUtils.isEmpty(inputPassword)
					&& AppSettings.getInstance(getActivity()).getPassProtectPassword().equals(inputPassword)) {
				AppSettings.getInstance(getActivity()).setPassProtectEnabled(false);
				AppSettings.getInstance(getActivity()).setPassProtectPassword(null);
				configFragment.getChildFragmentManager().popBackStack();
			} else {
                Toast.makeText(getActivity(),getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR),Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cancel_pass, null);
		// findViews must run before setListeners, which attaches listeners to the fields findViews
		// fills.
		findViews();
		AppState.cancelPassShowing = true;
		setListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppState.cancelPassShowing = false;
	}

}
