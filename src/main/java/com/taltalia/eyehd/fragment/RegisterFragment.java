/*
 * Collects registration input, checks it locally, and registers the account only after a server
 * connection callback reports back. It then shows the login screen carrying the new credentials.
 * onCreateView binds the fields and reads the device id and config path, and only then attaches
 * the two button listeners, so both click paths find uniqueId and configPath already set. The
 * guest button skips all validation. It sets the no-login flag and logs in with fixed guest
 * credentials. The class is marked deprecated.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.listener.callback.LoadingDialog;
import app.model.LoginParams;

import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.ServerConnector;
import com.spcprocloudhd.eyehd.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件描述：注册界面Frg——已不再使用
 */
@Deprecated
public class RegisterFragment extends BaseFrg implements View.OnTouchListener
{
	private AccountManager accountManager = AccountManager.getInstance();
	private String username;						//用户名
	private String password;						//密码
	private String confirmPassword;					//确认密码
	private String email;							//邮箱
	/**
	 * Filled by loadDeviceInfo during onCreateView; read by the guest login parameters and by the
	 * registration parameters.
	 */
	private String uniqueId;						//手机唯一标识
	private String configPath;						//路径
	private Button registerButton, freeLoginButton;
	private View rootView;
	/**
	 * Static, so one value is shared by every instance of this fragment; onDestroyView sets it to
	 * true.
	 */
	public static boolean viewDestroyed;
	private EditText usernameEdit, passwordEdit, confirmEdit, emailEdit;

	/**
	 * 游客登录
	 */
	private void useNoLoginUser()
	{
		// The flag is written before login is called, so it is already set while the guest login
		// runs.
		AppSettings.getInstance(getActivity()).setNoLoginUser(true);//不需要登录

		//设置参数：设置用户名密码（游客）
		LoginParams params = new LoginParams();
		// Guest login uses the same fixed string as both username and password.
		params.setUsername("nologinuser");
		params.setPwd("nologinuser");
		params.setUniqueId(uniqueId);
		params.setConfigPath(configPath);
		//使用游客用户登录
		login(params);
	}

	/**
	 * 获取设备唯一标识以及配置路径
	 */
	private void loadDeviceInfo()
	{
		// Runs in onCreateView before setClickListeners, so neither button can fire before these
		// two fields are filled.
		uniqueId = AppSettings.getInstance().getUniqueId();
		configPath = CommonUtils.getConfigPath(getActivity());
	}
	/**
	 * 初始化控件
	 */
	private void bindViews() {
		usernameEdit = (EditText) rootView.findViewById(R.id.et_username_register);
		passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd_register);
		confirmEdit = (EditText) rootView.findViewById(R.id.et_pwd_confirm_register);
		emailEdit = (EditText) rootView.findViewById(R.id.et_email_register);
		registerButton = (Button) rootView.findViewById(R.id.bt_regist_in_regist);
		freeLoginButton = (Button) rootView.findViewById(R.id.bt_free_log_register);
	}

	/**
	 * 注册
	 */
	private void doRegister()
	{
		// All four fields are read before any check. The checks then run in a fixed order:
		// username, password, password length, confirmation, email, match, email format. The first
		// failure shows its toast and returns.
		email = emailEdit.getText().toString();
		confirmPassword = confirmEdit.getText().toString();
		username = usernameEdit.getText().toString();
		password = passwordEdit.getText().toString();
		//注册用户名为空
		if (isEmptyString(username)) {
			showToast(getString(R.string.input_username));
			return;
		}
		//注册密码为空
		if(isEmptyString(password)){
			showToast(getString(R.string.input_pwd));
			return;
		}

		//如果密码过短
		if(password.length()<6)
		{
			showToast(getString(R.string.pwd_length));
			return;
		}
		//确认密码为空
		if(isEmptyString(confirmPassword)) {
			showToast(getString(R.string.input_confirm_pass));
			return;
		}
		//电子邮件信息为空
		if (isEmptyString(email)) {
			showToast(getString(R.string.input_email));
			return;
		}
		//密码与确认密码不相同
		if (!password.equals(confirmPassword)) {
			showToast(getString(R.string.different_password));
			return;
		}
		//电子邮件信息不合法
		Pattern pattern = Pattern
				.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
		Matcher matcher = pattern.matcher(email);
		if (!matcher.matches()) {
			showToast(getString(R.string.email_error));
			return;
		}
		//参数配置
		final LoginParams registerParams = new LoginParams();
		registerParams.setUniqueId(uniqueId);
		registerParams.setUsername(username);
		registerParams.setPwd(password);
		registerParams.setEmail(email);

		Logger.info("注册-注册前进行clientcore对象初始化initClientCore");
		//LoadingDialog：用于处理返回结果
		LoadingDialog loading = new LoadingDialog(getActivity()){
			@Override
			public void onSuccess(Object data) {
				super.onSuccess(data);
				Logger.info("注册-userRegist");
				try {
					//注册用户
					accountManager.register(registerParams, new LoadingDialog(getActivity()) {
						@Override
						public void onError(Object data) {
							super.onFinish();
							String error = (String) data;
							showToast(error);
						}
						@Override
						public void onSuccess(Object data) {
							super.onSuccess(data);
							// Nothing is left to fill once the user has left this screen.
							if (!isAdded()) {
								return;
							}
							//注册成功之后，跳到登录页面，并且把用户名和密码都带上
							LoginFragment fragment = new LoginFragment();
							Bundle bundle = new Bundle();
							bundle.putString("username", username);
							bundle.putBoolean("isFromeRegister",true);
							bundle.putString("password", password);
							//把用户名和密码设置到Bundle中
							fragment.setArguments(bundle);

							// Replaces whatever fragment sits in the relativlayout_login container
							// with the login fragment.
							getActivity()
									.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.relativlayout_login,
											fragment).commit();

							//提示注册成功，用户名和密码
							showToast(getString(R.string.keep_your_account) + "\n"
									+ getString(R.string.username) + username + " "
									+ getString(R.string.pwd_register) + password);
						}
					}, getActivity());
				} catch (Exception e) {
					// An exception while starting registration is only printed; the user gets no
					// message.
					e.printStackTrace();
				}
			}
		};
		//初始化
		ServerConnector.connect(getActivity(), loading);
		AndroidApplication.getInstance().getPlayerClient().RealseClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the returned view
		// itself.
		rootView = inflater.inflate(R.layout.fragment_register, container, false);
		rootView.setOnTouchListener(this);
		setupTitleBar(rootView, getString(R.string.regist), 9);
		bindViews();
		loadDeviceInfo();
		// Listeners go on last, after bindViews has filled the button fields they are attached to.
		setClickListeners();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		viewDestroyed = true;
		super.onDestroyView();
	}

	/**
	 * 添加点击监听器
	 */
	private void setClickListeners() {
		//免登录
		freeLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useNoLoginUser();
			}
		});
		//注册
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
	}
}
