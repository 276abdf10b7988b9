/*
 * Registers a new account from a screen-proportioned form of username, password, confirmation and
 * email fields. attemptRegister checks the fields in a fixed order and stops at the first failure
 * with a toast. It then sends LoginParams, carrying the device's uniqueId, through
 * AccountManager.register with a LoadingDialog callback. On success it saves the credentials in
 * AppSettings, opens LoginActivity with the username, the password and an isFromeRegister flag,
 * and finishes.
 */
package com.taltalia.eyehd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.model.LoginParams;

import app.listener.callback.DebouncedClickListener;
import app.listener.callback.LoadingDialog;

import com.qing.mvpart.util.g;
import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

public class RegisterActivity extends BaseActivity {
	
	private AccountManager accountManager;
	
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private EditText emailInput;
	private String username;
	private String password;
	private String confirmPassword;
	private String email;

	private LinearLayout usernameLayout;
	private LinearLayout passwordLayout;
	private LinearLayout confirmLayout;
	private LinearLayout emailLayout;
	private Button registerButton;
	private RelativeLayout containerLayout;
	private ImageView backIcon;
	private RelativeLayout titleLayout;
	private int screenWidth;
	private int screenHeight;
	
	//设备唯一标识
	private String uniqueId;

	/**
	 * Takes the AccountManager singleton at construction time, before onCreate runs.
	 */
	public RegisterActivity() {
		accountManager = AccountManager.getInstance();
	}
	
	/**
	 * Must run before any register attempt. onCreate calls it before attaching the click listener,
	 * so uniqueId is set by the time a tap can reach attemptRegister.
	 */
	private void initUniqueId() {
		uniqueId = AppSettings.getInstance().getUniqueId();
		CommonUtils.getConfigPath(this);
	}

	/**
	 * The field values are cached in members, because the success callback reads username and
	 * password later.
	 */
	protected void attemptRegister() {
		email = emailInput.getText().toString();
		confirmPassword = confirmInput.getText().toString(); 
		username = usernameInput.getText().toString();
		password = passwordInput.getText().toString();
		if (username.isEmpty()) {
			Toast.makeText(this,getString(R.string.input_username), Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (password.isEmpty()) {
			Toast.makeText(this,getString(R.string.input_pwd), Toast.LENGTH_SHORT).show() ;
			return;
		}
		// The length check runs before the confirmation check, so "abc12" (5 characters) shows
		// pwd_length even when the confirmation is empty.
		if (password.length()<6) {
			Toast.makeText(this,getString(R.string.pwd_length), Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (confirmPassword.isEmpty()) {
			Toast.makeText(this,getString(R.string.input_confirm_pass), Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (email.isEmpty()) {
			Toast.makeText(this,getString(R.string.input_email), Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (!password.equals(confirmPassword)) {
			Toast.makeText(this,getString(R.string.different_password), Toast.LENGTH_SHORT).show() ;
			return;
		}
		// The email must also pass g.a; a false result shows email_error and stops.
		if (g.a(email)) {
		}else{
			Toast.makeText(this,getString(R.string.email_error), Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (!CommonUtils.isNetworkAvailable(this)) {
			showToast(getString(R.string.networkerro));
			return;
		}

		LoginParams params = new LoginParams();
		params.setUniqueId(uniqueId);
		params.setUsername(username);
		params.setPwd(password);
		params.setEmail(email);
		Logger.info("注册-userRegist");
		// Exceptions thrown synchronously by register are only printed, with no toast to the user.
		try {
			accountManager.register(params,new LoadingDialog(RegisterActivity.this){
				@Override
				public void onSuccess(Object obj) {
					// LoginActivity starts before the credentials are saved and this activity
					// finishes. The extras let it prefill the login fields.
					super.onSuccess(obj);
					Intent intent = new Intent(RegisterActivity.this,
							LoginActivity.class);
					intent.putExtra("username", username);
					intent.putExtra("isFromeRegister", true);
					intent.putExtra("password", password);
					startActivity(intent);
					
					AppSettings.getInstance(RegisterActivity.this).setUsername(username);
					AppSettings.getInstance(RegisterActivity.this).setPassword(password);
					Toast.makeText(RegisterActivity.this,
							getString(R.string.keep_your_account) + "\n" + getString(R.string.username) + username + " " + getString(R.string.pwd_register)+password,Toast.LENGTH_SHORT)
							.show();
					finish();
					
					
				}
				@Override
				public void onError(Object obj) {
					// The server's message arrives as the callback object and is cast to String
					// for the toast.
					super.onFinish();
					String str = (String) obj;
					Toast.makeText(RegisterActivity.this,str, Toast.LENGTH_SHORT).show();
				}
			}, RegisterActivity.this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_new);
		
		//获取屏幕宽高
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Sizes come from the default display in pixels. With 1920x1080, for example, the
		// container becomes 768 wide with 384 side margins, 216 top and 135 bottom.
		screenWidth= windowManager.getDefaultDisplay().getWidth();
		screenHeight= windowManager.getDefaultDisplay().getHeight();
		
		//控件绑定
		usernameLayout = (LinearLayout) findViewById(R.id.ll_username_register);
		passwordLayout = (LinearLayout) findViewById(R.id.ll_password_register);
		confirmLayout = (LinearLayout) findViewById(R.id.ll_password_confirm_register);
		emailLayout = (LinearLayout) findViewById(R.id.ll_email_register);
		registerButton = (Button) findViewById(R.id.bt_register);
		containerLayout = (RelativeLayout) findViewById(R.id.rl_contain_all_register);
		backIcon = (ImageView) findViewById(R.id.iv_back_register);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_register_title);
		
		usernameInput = (EditText) findViewById(R.id.et_username_register);
		passwordInput = (EditText) findViewById(R.id.et_password_register);
		confirmInput = (EditText) findViewById(R.id.et_password_confirm_register);
		emailInput = (EditText) findViewById(R.id.et_email_register);
		backIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				finish();
			}});
		RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
		containerParams.width = screenWidth*2/5;
		containerParams.height = screenHeight;
		containerParams.setMargins(screenWidth/5, screenHeight/5, screenWidth/5, screenHeight/8);
		containerLayout.setLayoutParams(containerParams);
		
		// Each input row and the button get one twelfth of the screen height, which is 90 px at a
		// height of 1080.
		ViewGroup.LayoutParams layoutParams = usernameLayout.getLayoutParams();
		layoutParams.height=screenHeight/12;
		usernameLayout.setLayoutParams(layoutParams);

		layoutParams = passwordLayout.getLayoutParams();
		layoutParams.height=screenHeight/12;
		passwordLayout.setLayoutParams(layoutParams);

		layoutParams = confirmLayout.getLayoutParams();
		layoutParams.height=screenHeight/12;
		confirmLayout.setLayoutParams(layoutParams);

		layoutParams = emailLayout.getLayoutParams();
		layoutParams.height=screenHeight/12;
		emailLayout.setLayoutParams(layoutParams);
		
		layoutParams = registerButton.getLayoutParams();
		layoutParams.height=screenHeight/12;
		registerButton.setLayoutParams(layoutParams);
		

		
		// Pushes the back icon 50 px from the left and two fifths of the way down the screen (432
		// px at a height of 1080).
		containerParams = (RelativeLayout.LayoutParams) backIcon.getLayoutParams();
		containerParams.setMargins(50,screenHeight*2/5,0,0);
		backIcon.setLayoutParams(containerParams);
		
		containerParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
		// The title bar gets one twentieth of the screen height, which is 54 px at a height of
		// 1080.
		containerParams.height=screenHeight/20;
		titleLayout.setLayoutParams(containerParams);
		// 获取唯一标识
		initUniqueId();

		registerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				attemptRegister();
			}
		});

	}
}
