/*
 * Runs the login screen: it sizes the form from the display dimensions, pre-fills the credentials
 * and checkbox states from AppSettings, and starts a login from the login button, the guest link
 * or, on creation, automatic login. Manual and guest logins go through login(), which checks the
 * network and server connection and then hands off to loginWithCallback, which calls LoginManager.
 * A successful login writes the session back to AppSettings, starts the device-list and push-alarm
 * services when not offline, opens MainActivity and finishes this screen. The shared singletons
 * AppSettings and the static AppState and RegisterFragment flags carry state between this screen
 * and the rest of the app.
 */
package com.taltalia.eyehd.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppState;
import app.model.LoginParams;
import app.core.sdk.exception.SdkException;
import app.executor.ExecutorManager;

import app.listener.callback.DebouncedClickListener;
import app.listener.callback.LoadingDialog;

import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.NetTool;
import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.fragment.RegisterFragment;
import com.taltalia.eyehd.service.GetPushAlarmService;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.LoginManager;
import com.taltalia.eyehd.utils.SdkLogTask;
import com.taltalia.eyehd.utils.ServerConnector;
import com.taltalia.eyehd.utils.VersionUtils;
import com.spcprocloudhd.eyehd.R;

public class LoginActivity extends BaseActivity {

    private EditText etUsername, etPassword;
    private CheckBox cbRememberPass, cbAutoLogin;
    private TextView tvRegister, tvFreeLog, tvLossPassword;
    /**
     * username and password hold the credentials of the latest attempt; uniqueId and configPath
     * are filled once by initData and reused by every manual and guest login.
     */
    private String username, password, uniqueId, configPath;
    private LoginManager loginManager = LoginManager.getInstance();
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout rlContainAll, rlLoginTitle;
    private LinearLayout llUsername, llPassword, llContainCheckbox;
    private Button btLogin;

    /**
     * Must run after setContentView, because every lookup here depends on the inflated layout; it
     * ends with adjustLayout because the sizing needs these views already bound.
     */
    private void initViews() {

        llUsername = (LinearLayout) findViewById(R.id.ll_username);
        llPassword = (LinearLayout) findViewById(R.id.ll_password);
        rlContainAll = (RelativeLayout) findViewById(R.id.rl_contain_all);
        rlLoginTitle = (RelativeLayout) findViewById(R.id.rl_login_title);

        tvRegister = (TextView) findViewById(R.id.tv_register);
        tvLossPassword = (TextView) findViewById(R.id.tv_loss_password);
        etUsername = (EditText) findViewById(R.id.et_username_login);
        etPassword = (EditText) findViewById(R.id.et_password_login);
        cbRememberPass = (CheckBox) findViewById(R.id.cb_remember_pass);
        cbAutoLogin = (CheckBox) findViewById(R.id.cb_auto_login);
        tvFreeLog = (TextView) findViewById(R.id.tv_free_log);

        llContainCheckbox = (LinearLayout) findViewById(R.id.ll_contain_checkbox);
        btLogin = (Button) findViewById(R.id.bt_login_new);

        adjustLayout();
    }

    /**
     * Sizes the form in proportion to the current display rather than in fixed units. On a
     * 1920x1080 display the container becomes 864 wide by 540 high, the title row 54 high, and
     * each input row, the checkbox row and the login button 90 high.
     */
    private void adjustLayout() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        RelativeLayout.LayoutParams rlContainAllParams = (RelativeLayout.LayoutParams) rlContainAll.getLayoutParams();
        rlContainAllParams.width = screenWidth * 9 / 20;
        rlContainAllParams.height = screenHeight / 2;
        // For 1920x1080 the margins are 384 left, 135 top, 384 right and 270 bottom.
        rlContainAllParams.setMargins(screenWidth / 5, screenHeight / 8, screenWidth / 5, screenHeight / 4);
        rlContainAll.setLayoutParams(rlContainAllParams);

        RelativeLayout.LayoutParams rlLoginTitleParams = (RelativeLayout.LayoutParams) rlLoginTitle.getLayoutParams();
        rlLoginTitleParams.height = screenHeight / 20;
        rlLoginTitle.setLayoutParams(rlLoginTitleParams);

        ViewGroup.LayoutParams llUsernameParams = llUsername.getLayoutParams();
        llUsernameParams.height = screenHeight / 12;
        llUsername.setLayoutParams(llUsernameParams);

        ViewGroup.LayoutParams llPasswordParams = llPassword.getLayoutParams();
        llPasswordParams.height = screenHeight / 12;
        llPassword.setLayoutParams(llPasswordParams);

        ViewGroup.LayoutParams llContainCheckboxParams = llContainCheckbox.getLayoutParams();
        llContainCheckboxParams.height = screenHeight / 12;
        llContainCheckbox.setLayoutParams(llContainCheckboxParams);

        ViewGroup.LayoutParams btLoginParams = btLogin.getLayoutParams();
        btLoginParams.height = screenHeight / 12;
        btLogin.setLayoutParams(btLoginParams);

        RelativeLayout.LayoutParams tvRegisterParams = (RelativeLayout.LayoutParams) tvRegister.getLayoutParams();
        // For 1920x1080 this gives margins of 1536, 135, 184 and 945. On widths under 1000 pixels
        // the right margin, width/5 - 200, goes negative; for example, an 800 pixel width gives
        // -40.
        tvRegisterParams.setMargins(screenWidth * 4 / 5, screenHeight / 8, screenWidth / 5 - 200, screenHeight * 7 / 8);

    }

    /**
     * Re-runs the proportional sizing so the form follows the new width and height after rotation
     * when the activity handles the change itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        initViews();
        initData();
        setListeners();
        // The username is restored from AppSettings unless the last login was the guest account,
        // whose name is the same "nologinuser" string that guestLogin writes.
        String loginUsername = AppSettings.getInstance(this).getLoginUsername();
        String username = AppSettings.getInstance(this).getUsername();
        String registerUsername = AppSettings.getInstance(this).getUsername();
        // 判断注册成功后，返回刷新的注册用户名与密码
        if (!RegisterFragment.viewDestroyed) {
            if (!loginUsername.equals("nologinuser")) {
                etUsername.setText(username);
            }
        } else {
            etUsername.setText(registerUsername);
        }
        // The password is only restored when "remember password" is on; otherwise the field stays
        // empty and only the auto-login box is restored.
        if (AppSettings.getInstance(this).isRememberPassword()) {
            String password = AppSettings.getInstance(this).getPassword();
            cbRememberPass.setChecked(true);
            if (!RegisterFragment.viewDestroyed) {
                etPassword.setText(password);
            } else {
                String registerPassword = AppSettings.getInstance(this).getPassword();
                etPassword.setText(registerPassword);
            }
            cbAutoLogin.setChecked(AppSettings.getInstance(this).isAutoLogin());
        } else {
            cbRememberPass.setChecked(false);
            cbAutoLogin.setChecked(AppSettings.getInstance(this).isAutoLogin());
        }

        // 判断是否自启登录
        if (AppSettings.getInstance(this).isAutoLogin()
                    && !AppSettings.getInstance(this).isLoginRequired()) {
            // Auto-login runs only when auto-login is enabled, a login is not marked as required,
            // and the device has a network; with no network it shows a toast and leaves the form
            // for manual entry.
            if (CommonUtils.isNetworkAvailable(this)) {
                AppSettings.getInstance(this).setNoLoginUser(false);
                autoLogin(this);
            } else {
                showToastResId(R.string.networkerro);
            }
        }

        Log.i("qualvision", getString(R.string.app_name) + "--version=" + VersionUtils.getVersionName(this));

        // 开启SDK日志
        if (!AppState.sdkLogOpened) {
            // The static flag makes the SDK log task start at most once per process, even if this
            // activity is created again; the task runs on the shared executor, off the UI thread.
            AppState.sdkLogOpened = true;
            Log.i("qualvison", "open sdk log");
            ExecutorManager.getInstance().getExecutor().execute(new SdkLogTask());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows an exit confirmation instead of closing the screen directly. Confirming stops
        // the push-alarm service, clears the logged-in, guest and session flags, resets the
        // register flag and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.isExit)).setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent stopIntent = new Intent(LoginActivity.this, GetPushAlarmService.class);
                            stopService(stopIntent);
                            sessionManager = AppSettings.getInstance(getApplicationContext());
                            sessionManager.setLoggedIn(false);
                            sessionManager.setNoLoginUser(false);
                            sessionManager.setSessionActive(false);
                            RegisterFragment.viewDestroyed = false;
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();

            // Returning true consumes the back key, so the system does not also finish the
            // activity while the dialog is showing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which runs after onNewIntent, read the extras
        // of the latest launch instead of the first one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // When launched from registration, the new account's username and password come from the
        // intent extras. Because this runs on every resume, those values overwrite whatever is
        // typed while that intent is still the current one.
        if (intent.getBooleanExtra("isFromeRegister", false)) {
            etUsername.setText(intent.getStringExtra("username"));
            etPassword.setText(intent.getStringExtra("password"));
        }
    }

    /**
     * Guest login marks the session as a no-login user and submits the fixed "nologinuser"
     * credentials through the same login() path as a manual login.
     */
    private void guestLogin() {
        AppSettings.getInstance(this).setNoLoginUser(true);
        LoginParams params = new LoginParams();
        username = "nologinuser";
        password = "nologinuser";
        params.setUsername(username);
        params.setPwd(password);
        params.setUniqueId(uniqueId);
        params.setConfigPath(configPath);
        login(params);
    }

    /**
     * Must run before any login is triggered, because the button and guest listeners copy these
     * cached values into LoginParams.
     */
    private void initData() {
        uniqueId = AppSettings.getInstance().getUniqueId();
        configPath = CommonUtils.getConfigPath(this);
    }

    private void setListeners() {
        tvLossPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPassActivity.class);
                intent.putExtra("username", etUsername.getText().toString());
                startActivity(intent);
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // These two checkboxes stay consistent with each other: turning off "remember password"
        // also turns off auto-login, and turning on auto-login also turns on "remember password".
        // Both states are saved to AppSettings at once. Because these listeners are attached
        // before onCreate restores the checkbox states, any setChecked call there that changes a
        // box also runs them.
        cbRememberPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppSettings.getInstance(LoginActivity.this).setRememberPassword(true);
                } else {
                    AppSettings.getInstance(LoginActivity.this).setRememberPassword(false);
                    cbAutoLogin.setChecked(false);
                }
            }
        });

        cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppSettings.getInstance(LoginActivity.this).setAutoLogin(true);
                    cbRememberPass.setChecked(true);
                } else {
                    AppSettings.getInstance(LoginActivity.this).setAutoLogin(false);
                }
            }
        });

        // The debounced listener routes repeated taps through onSafeClick, so a guest login is not
        // started twice by a quick double tap.
        tvFreeLog.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                guestLogin();
            }
        });

        btLogin.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                // A manual login clears the guest flag before validating, so a failed guest
                // attempt does not leave the session marked as guest.
                AppSettings.getInstance(LoginActivity.this).setNoLoginUser(false);
                username = etUsername.getText().toString();
                password = etPassword.getText().toString();
                // Empty username or password stops here with a toast, before any network work or
                // loading dialog starts.
                if (isEmptyString(username)) {
                    showToast(getString(R.string.input_username));
                    return;
                }
                if (isEmptyString(password)) {
                    showToast(getString(R.string.input_pwd));
                    return;
                }

                LoginParams params = new LoginParams();
                params.setUsername(username);
                params.setPwd(password);
                params.setUniqueId(uniqueId);
                params.setConfigPath(configPath);
                login(params);
            }
        });
    }

    /**
     * 登陆，先尝试连接服务器，再尝试登陆系统
     */
    public void login(final LoginParams params) {
        // When offline login is not allowed, a missing network aborts right away. When it is
        // allowed, the flow continues so the offline fallback branches below can still log in.
        final boolean offlineLoginAllowed = AppSettings.getInstance(this).isLocalLogin();
        if (!offlineLoginAllowed && !CommonUtils.isNetworkAvailable(LoginActivity.this)) {
            showToast(getString(R.string.net_error));
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(LoginActivity.this);
        loadingDialog.onStart();
        // Only a connection state of exactly 2 takes the NetTool probe branch; any other value
        // reconnects through ServerConnector first.
        boolean isConnect = ClientCore.getInstance().QueryP2pServerConnState() == 2;
        if (isConnect) {// 先判断网络是否连接
            // The Handler is created on the calling thread, which is the UI thread for every
            // caller here, so the result and the toasts it shows are handled on the UI thread. A
            // what of 0 is the failure branch.
            NetTool.isNetWorkAvailable(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        Log.i("isNetWorkAvailable", "login onFail");
                        // On failure, logins that cannot go offline stop with a toast and close
                        // the dialog; the others retry as an offline login by passing true.
                        if (!offlineLoginAllowed) {
                            showToast(getString(R.string.loginfail));
                            loadingDialog.onFinish();
                        } else {
                            loginWithCallback(params, true, loadingDialog);
                        }
                    } else {
                        Log.i("isNetWorkAvailable", "login suc");
                        loginWithCallback(params, offlineLoginAllowed, loadingDialog);
                    }
                }
            });
        } else {
            // This anonymous LoadingDialog is only a callback carrier; the dialog shown to the
            // user is the outer loadingDialog, which each branch passes on or closes.
            ServerConnector.connect(getApplicationContext(), new LoadingDialog() {
                @Override
                public void onSuccess(Object msg) {
                    super.onSuccess(msg);
                    loginWithCallback(params, offlineLoginAllowed, loadingDialog);
                }

                @Override
                public void onError(Object msg) {
                    super.onError(msg);
                    // A failed connection either ends the attempt through the outer dialog's error
                    // path or falls back to an offline login when that is allowed.
                    if (!offlineLoginAllowed) {
                        showToast(getString(R.string.loginfail));
                        loadingDialog.onError(msg);
                    } else {
                        loginWithCallback(params, true, loadingDialog);
                    }
                }
            });
        }
    }

    /**
     * Shared by every branch of login(). The outer dialog passed in stays open until LoginManager
     * reports success or error, or the SDK call throws, and each of these outcomes closes it.
     */
    private void loginWithCallback(final LoginParams params, final boolean isOfflineLogin, final LoadingDialog loadingDialog) {
        try {
            loginManager.login(params, isOfflineLogin, new LoadingDialog() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onError(Object msg) {
                    loadingDialog.onError(msg);
                    // The error message is cast to String, so LoginManager must report errors as
                    // strings for this toast to work.
                    String error = (String) msg;
                    showToast(error);
                }

                @Override
                public void onSuccess(Object msg) {
                    super.onSuccess(msg);
                    showToast(getString(R.string.login_succeed));
                    // The logging reads two entries, so getCurrentServer must return an array of
                    // at least length two.
                    String[] addr = ClientCore.getInstance().getCurrentServer();
                    Log.i("WriteLogThread", "当前穿透服务器地址:" + addr[0]);
                    Log.i("WriteLogThread", "当前用户认证服务器地址:" + addr[1]);
                    AppSettings settings = AppSettings.getInstance(LoginActivity.this);
                    // Only an online login sets the AppState flags, starts the device-list and
                    // push-alarm services and stores the password; an offline login stores just
                    // the username and last login name.
                    if (!isOfflineLogin) {
                        AppState.loginDone = true;
                        AppState.offlineMode = true;
                        // 登录成功后开启服务，获取设备列表
                        startService(new Intent(LoginActivity.this, LoadDeviceService.class));
                        startService(new Intent(LoginActivity.this, GetPushAlarmService.class));
                        settings.setUsername(params.getUsername());
                        settings.setPassword(params.getPwd());
                        //保存上次登录的用户名
                        settings.setLoginUsername(params.getUsername());
                    } else {
                        settings.setUsername(params.getUsername());
                        settings.setLoginUsername(params.getUsername());
                    }
                    // Both paths mark the session as logged in and record the login before
                    // MainActivity is opened.
                    settings.setLoggedIn(true);
                    saveLoginInfo(params.getUsername(), 1);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                    // The outer dialog is closed last, after this activity has already been asked
                    // to finish.
                    loadingDialog.onSuccess(null);
                }
            }, this);
        } catch (SdkException e) {
            // A synchronous SDK failure gets the same toast as an asynchronous one and closes the
            // outer dialog through onError.
            e.printStackTrace();
            showToast(getString(R.string.loginfail));
            loadingDialog.onError(e.getMessage());
        }
    }

    /**
     * 自动登录
     */
    private void autoLogin(final Context context) {
        // The check uses the text fields pre-filled by onCreate, while the request itself takes
        // the username and password stored in AppSettings. With "remember password" off, the
        // password field is empty, so auto-login stops here with a toast.
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();
        if (isEmptyString(username)) {
            showToast(getString(R.string.input_username));
            return;
        }
        if (isEmptyString(password)) {
            showToast(getString(R.string.input_pwd));
            return;
        }
        Log.i("qualvision", "auto_login");
        final LoginParams params = new LoginParams();
        params.setUsername(AppSettings.getInstance(this).getUsername());
        params.setPwd(AppSettings.getInstance(this).getPassword());
        params.setUniqueId(AppSettings.getInstance().getUniqueId());
        params.setConfigPath(CommonUtils.getConfigPath(getApplicationContext()));

        // Auto-login always reconnects through ServerConnector, without the connection-state check
        // or network probe used by login(). The offline-allowed setting is passed straight to
        // LoginManager as the offline flag.
        final boolean offlineLoginAllowed = AppSettings.getInstance(getApplicationContext()).isLocalLogin();
        // 不允许离线登录
        if (!offlineLoginAllowed) {
            AppState.offlineMode = true;
        }

        // This connect callback owns a dialog built with the context, and the nested login
        // callback creates its own; a failure at either stage ends with a toast and no retry.
        ServerConnector.connect(context, new LoadingDialog(context) {
            @Override
            public void onSuccess(Object offline) {
                try {
                    LoginManager.getInstance().login(params, offlineLoginAllowed, new LoadingDialog(context) {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onError(Object msg) {
                            super.onError(msg);
                            String error = (String) msg;
                            showToast(error);
                        }

                        @Override
                        public void onSuccess(Object msg) {
                            super.onSuccess(msg);
                            showToast(getString(R.string.login_succeed));
                            String[] addr = ClientCore.getInstance().getCurrentServer();
                            Log.i("WriteLogThread", "当前穿透服务器地址:" + addr[0]);
                            Log.i("WriteLogThread", "当前用户认证服务器地址:" + addr[1]);
                            startService(new Intent(getApplicationContext(), LoadDeviceService.class));
                            Intent intent = new Intent(LoginActivity.this, GetPushAlarmService.class);
                            startService(intent);
                            // Unlike loginWithCallback, this path saves the password
                            // unconditionally and does not set the last login name or call
                            // saveLoginInfo.
                            sessionManager = AppSettings.getInstance(LoginActivity.this);
                            sessionManager.setLoggedIn(true);
                            sessionManager.setUsername(params.getUsername());
                            sessionManager.setPassword(params.getPwd());
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("islogin", true);
                            // The result carries an islogin extra of true under code 100 for
                            // whichever activity started this one for a result.
                            setResult(100, resultIntent);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }
                    }, LoginActivity.this);
                } catch (SdkException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.loginfail));
                }
            }

            @Override
            public void onError(Object msg) {
                super.onError(msg);
                showToast(getString(R.string.loginfail));
            }
        });
    }
}
