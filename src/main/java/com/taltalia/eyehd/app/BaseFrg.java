/*
 * A base fragment that other screens extend for shared UI helpers and the login flow.
 * setupTitleBar picks a title-bar layout by an integer type, finding icons in the supplied bar and
 * storing them in fields that subclasses read later. The toast and view-text helpers wrap common
 * widget operations. login checks network and server state, then calls doLogin. doLogin runs the
 * LoginManager request, saves credentials and a username record through saveLoginRecord, and hands
 * off to MainActivity.
 */
package com.taltalia.eyehd.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppState;
import app.core.sdk.exception.SdkException;
import app.listener.callback.LoadingDialog;
import app.model.LoginParams;

import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.NetTool;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.fragment.ConfigFragment;
import com.taltalia.eyehd.fragment.LoginFragment;
import com.taltalia.eyehd.fragment.RegisterFragment;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.LoginManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.ServerConnector;
import com.taltalia.eyehd.utils.StorageUtil;
import com.spcprocloudhd.eyehd.R;

public class BaseFrg extends Fragment {
    /**
     * Cached only by showToastResource so that repeated calls update one toast; showToast replaces
     * it with a fresh toast on every call.
     */
    private Toast toast;
    /** 标题栏 */
    protected TextView titleText;
    /**
     * Title-bar views stay null until setupTitleBar handles a bar type that looks them up. After
     * that they keep their last view across later calls, which the null-guarded cases rely on.
     */
    protected ImageView backIcon;
    public ImageView menuIcon;
    protected ImageView settingsIcon;
    public ImageView deviceIcon;
    // 用于视频播放，的编辑功能
    public ImageView fileEditIcon;
    public ImageView fileEditCancelIcon;
    public ImageView addDeviceIcon;
    /**
     * 添加设备保存按钮
     */
    public ImageView saveIcon;
    public ImageView deleteAllIcon;
    public ImageView secondaryIcon;
    public ImageView tertiaryIcon;
    public ImageView rightIcon;

    private Button registerButton;

    /**
     * Storage paths are rebuilt on every saveLoginRecord call; the static ones are shared by all
     * instances and overwritten each time.
     */
    private String storageRoot;
    private static String loadMessageDir;
    private static String userNameFileName;
    private static String clientIdFileName;
    /**
     * A singleton taken once per fragment and used by doLogin to run the actual login request.
     */
    private LoginManager loginManager = LoginManager.getInstance();

    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced before the runnable
     * is posted.
     */
    public void showToastOnUiThread(final String content) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(content);

            }
        });
    }

    /**
     * Null or empty messages are dropped, and so are calls while the fragment is not added, which
     * avoids passing a null context to Toast.
     */
    public void showToast(String message) {
        if (message != null && !message.equals("")) {
            if (isAdded()) {
                toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public void showToastResource(int resId) {
        if (Integer.valueOf(resId) == null) {
            return;
        }
        // Builds the toast from the activity the first time, then only swaps its text so that
        // rapid calls reuse the same toast.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);

        }
        toast.show();
    }

    public LayoutInflater getInflater() {
        return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    // 根据控件的类型来进行文本值的判断
    public boolean isViewTextEmpty(Object view) {
        String content = "";
        // A null view throws. Any other view type that getViewText does not handle reads as an
        // empty string and so counts as empty.
        if (view == null) {
            throw new NullPointerException();
        } else {
            content = getViewText(view);
        }
        return TextUtils.isEmpty(content);
    }

    /**
     * Reports every touch as consumed to whatever caller invokes it; nothing in this class
     * registers it as a listener.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * @param barType: <pre>
     *        0：仅返回按钮<p>
     *        1：标题文字+菜单<p>
     *        2：标题文字，隐藏设备图标及菜单<p>
     *        3：标题文字+设备图标+菜单<p>
     *        4：设备图标+菜单+中间布局（隐藏标题文字）<p>
     *        5：标题文字+菜单+添加设备图标<p>
     *        6: 标题+编辑+菜单<p>
     *        7:标题编辑取消<p>
     *        8: 标题+注册按钮，随后按 9 继续处理<p>
     *        9: 标题+返回<p>
     *        10: 系统设置标题<p>
     *        11: 标题
     *        12: 返回+标题+保存
     *        13:标题+返回+右保存
     *        14 标题+全删
     *        15: 标题+返回
     *        16: 标题，隐藏返回
     *        17: 标题+全删+返回
     *        18: 标题，隐藏编辑图标及菜单
     * @param titleText: 标题文字
     */
    public void setupTitleBar(View titleBar, String titleText, int barType) {
        // The parameter titleText shadows the field, so this.titleText is the TextView and
        // titleText is the string shown in it.
        this.titleText = (TextView) titleBar.findViewById(R.id.tv_app_title_text);
        this.titleText.requestFocus();
        // An unknown barType hits default and changes nothing beyond the focus request above.
        switch (barType) {
            case 0:
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Type 0 closes the whole host activity instead of popping a fragment.
                        getActivity().finish();

                    }
                });
                break;
            case 1:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.VISIBLE);
                // This hides the cancel icon only if an earlier type-7 or type-18 call found it,
                // since this case never looks it up.
                if (null != fileEditCancelIcon) {
                    fileEditCancelIcon.setVisibility(View.GONE);
                }
                break;
            case 2:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                deviceIcon = (ImageView) titleBar.findViewById(R.id.iv_device);
                deviceIcon.setVisibility(View.GONE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.GONE);
                break;
            case 3:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                deviceIcon = (ImageView) titleBar.findViewById(R.id.iv_device);
                deviceIcon.setVisibility(View.VISIBLE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.VISIBLE);
                break;
            case 4:
                this.titleText.setText(titleText);
                // The text is stored but hidden, because type 4 shows the centre layout in its
                // place.
                this.titleText.setVisibility(View.GONE);
                deviceIcon = (ImageView) titleBar.findViewById(R.id.iv_device);
                deviceIcon.setVisibility(View.VISIBLE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.VISIBLE);
                RelativeLayout centerLayout = (RelativeLayout)titleBar.findViewById(R.id.rl_center2);

                centerLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.VISIBLE);
                addDeviceIcon = (ImageView) titleBar.findViewById(R.id.iv_add_dev);
                addDeviceIcon.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                fileEditIcon = (ImageView) titleBar.findViewById(R.id.iv_file_edit);
                fileEditIcon.setVisibility(View.VISIBLE);
                menuIcon = (ImageView) titleBar.findViewById(R.id.iv_menu);
                menuIcon.setVisibility(View.VISIBLE);
                if (null != fileEditCancelIcon) {
                    fileEditCancelIcon.setVisibility(View.GONE);
                }
                break;
            case 7:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                fileEditCancelIcon = (ImageView) titleBar.findViewById(R.id.iv_file_eidt_cancel);
                fileEditCancelIcon.setVisibility(View.VISIBLE);
                if (null != fileEditIcon) {
                    fileEditIcon.setVisibility(View.GONE);
                }
                if (null != menuIcon) {
                    menuIcon.setVisibility(View.GONE);
                }
                break;
            case 8:
                this.titleText.setText(titleText);
                registerButton = (Button) titleBar.findViewById(R.id.bt_to_regist);
                registerButton.setVisibility(View.VISIBLE);
                registerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        RegisterFragment registerFragment = new RegisterFragment();
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        // The register screen replaces the login container, and hiding the button
                        // keeps it from being pressed again on the new screen.
                        transaction.replace(R.id.relativlayout_login, registerFragment);
                        transaction.commit();
                        registerButton.setVisibility(View.GONE);

                    }
                });
                // Case 8 has no break, so it runs on into case 9: the register button screen also
                // gets the back icon that returns to LoginFragment.
                settingsIcon = (ImageView) titleBar.findViewById(R.id.iv_setting);
                settingsIcon.setVisibility(View.INVISIBLE);
            case 9:
                this.titleText.setText(titleText);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LoginFragment loginFragment = new LoginFragment();
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        // This swaps the login container back to a new LoginFragment rather than
                        // popping the back stack.
                        transaction.replace(R.id.relativlayout_login, loginFragment);
                        transaction.commit();
                        backIcon.setVisibility(View.GONE);

                    }
                });
                break;
            case 10:
                this.titleText.setText(titleText);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ConfigFragment setConfigFragment = new ConfigFragment();
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        // Back on the system-settings bar rebuilds ConfigFragment in the config
                        // menu container instead of popping the stack.
                        transaction.replace(R.id.config_menu_content, setConfigFragment);
                        transaction.commit();


                    }
                });
                break;
            case 11:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                // INVISIBLE keeps the back icon's space in the layout, so the title stays where it
                // would be with a visible back icon.
                backIcon.setVisibility(View.INVISIBLE);
                break;
            case 12:
                this.titleText.setText(titleText);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                saveIcon = (ImageView) titleBar.findViewById(R.id.iv_save);
                saveIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Pops this fragment's own manager stack, so it only returns somewhere if
                        // the transaction was added to the back stack.
                        getFragmentManager().popBackStack();
                    }
                });

                break;
            case 13:
                this.titleText.setText(titleText);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                rightIcon = (ImageView) titleBar.findViewById(R.id.iv_right);
                // Type 13 reuses the generic right icon, loading the save selector into it.
                rightIcon.setImageResource(R.drawable.selector_devadd_save);
                rightIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });
                break;
            case 14:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                if (null != fileEditCancelIcon) {
                    fileEditCancelIcon.setVisibility(View.GONE);
                }
                deleteAllIcon = (ImageView) titleBar.findViewById(R.id.iv_delete_all);
                deleteAllIcon.setVisibility(View.VISIBLE);
                break;
            case 15:
                this.titleText.setText(titleText);
                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });
                break;
            case 16:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                // Only a back icon found by an earlier call is hidden; on a first call with type
                // 16 nothing is hidden.
                if (null != backIcon) {
                    backIcon.setVisibility(View.GONE);
                }
                break;
            case 17:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                if (null != fileEditCancelIcon) {
                    fileEditCancelIcon.setVisibility(View.GONE);
                }
                deleteAllIcon = (ImageView) titleBar.findViewById(R.id.iv_delete_all);
                deleteAllIcon.setVisibility(View.VISIBLE);

                backIcon = (ImageView) titleBar.findViewById(R.id.iv_back);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });

                break;
            case 18:
                this.titleText.setText(titleText);
                this.titleText.setVisibility(View.VISIBLE);
                fileEditCancelIcon = (ImageView) titleBar.findViewById(R.id.iv_file_eidt_cancel);
                // Unlike type 7, this looks up the cancel icon but hides it, and also hides any
                // edit and menu icons found earlier.
                fileEditCancelIcon.setVisibility(View.GONE);
                if (null != fileEditIcon) {
                    fileEditIcon.setVisibility(View.GONE);
                }
                if (null != menuIcon) {
                    menuIcon.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    // ===保存数据======================填充视图的数据==================
    public void setViewText(Object view, String str) {
        // A null view, or a null or empty string, leaves the view's current text unchanged.
        if (!(isEmptyString(str) || view == null)) {
            // EditText and Button are TextView subclasses, so each of these branches calls the
            // same TextView.setText.
            if (view instanceof EditText) {
                ((EditText) view).setText(str);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(str);
            } else if (view instanceof Button) {
                ((Button) view).setText(str);
            }
        }
    }

    /**
     * Uses the default locale and exactly one argument. For example, ("%s online", "cam1") gives
     * "cam1 online".
     */
    public String formatString(String format, String arg) {
        return String.format(format, arg);

    }

    // 根据控件的类型返回对应的文本值
    public String getViewText(Object view) {
        String content = "";
        // EditText, Button and CheckBox all extend TextView, so this first branch handles them.
        // The later branches are reached only for other types, which fall to the warning and
        // return "".
        if (view instanceof TextView) {
            content = ((TextView) view).getText().toString();
        } else if (view instanceof EditText) {
            content = ((EditText) view).getText().toString();
        } else if (view instanceof Button) {
            content = ((Button) view).getText().toString();
        } else if (view instanceof CheckBox) {
            content = ((CheckBox) view).getText().toString();
        } else {
            Logger.warn("类型转换异常");
        }
        return content;
    }

    public boolean isEmptyString(String string) {
        if (TextUtils.isEmpty(string)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the container in the host activity's manager without adding to the back stack, so
     * Back does not return to the old fragment.
     */
    protected void replaceFragment(int id, Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(id, fragment);
        transaction.commit();
    }

    // 先检查网络和服务器连接，再执行登录
    public void login(final LoginParams params) {
        // With offline login enabled, the method goes on without a network so that a local login
        // can still be tried.
        final boolean offlineLoginAllowed = AppSettings.getInstance(getActivity()).isLocalLogin();
        if (!offlineLoginAllowed && !CommonUtils.isNetworkAvailable(getActivity())) {
            showToast(getString(R.string.net_error));
            return;
        }
        // This dialog is shared by every later path and is closed by doLogin's callbacks or by the
        // failure branches below.
        final LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.onStart();

        // 检测联网状态
        if (ClientCore.getInstance().QueryP2pServerConnState() == 2) {
            // The plain LoadingDialog passed here ignores the result of this connect, so only the
            // NetTool reply below steers login.
            ServerConnector.connect(AndroidApplication.getInstance(), new LoadingDialog());
            NetTool.isNetWorkAvailable(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A reply with what == 0 is the failure case. Without offline login the toast
                    // is shown and the dialog is closed; with it, login is forced offline.
                    if (msg.what == 0) {
                        Log.i("isNetWorkAvailable", "login onFail");
                        if (!offlineLoginAllowed) {
                            showToast(getString(R.string.loginfail));
                            dialog.onFinish();
                        } else {
                            // Passing true here forces an offline login, whatever the setting was.
                            doLogin(params, true, dialog);
                        }
                    } else {
                        Log.i ( "isNetWorkAvailable", "login suc" );
                        // This passes the setting itself, so a device with offline login enabled
                        // logs in offline even when the network check succeeds.
                        doLogin(params, offlineLoginAllowed, dialog);
                    }
                }
            });
        } else {
            // Login waits for this connect callback; onError falls back to offline login only when
            // the setting allows it.
            ServerConnector.connect(getActivity(), new LoadingDialog() {
                @Override
                public void onSuccess(Object info) {
                    super.onSuccess(info);
                    doLogin(params, offlineLoginAllowed, dialog);
                }

                @Override
                public void onError(Object error) {
                    super.onError(error);
                    if (!offlineLoginAllowed) {
                        showToast(getString(R.string.loginfail));
                        dialog.onError(error);
                    } else {
                        doLogin(params, true, dialog);
                    }
                }
            });
        }

    }

    /**
     * Reports every outcome back through the caller's dialog: success after the navigation work,
     * errors from the LoginManager callback, and any SdkException thrown while starting the
     * request.
     */
    private void doLogin(final LoginParams params, final boolean isOfflineLogin, final LoadingDialog dialog) {
        try {
            loginManager.login(params, isOfflineLogin, new LoadingDialog() {
                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onSuccess(Object info) {
                    super.onSuccess(info);
                    showToast(getString(R.string.login_succeed));
                    // The current server pair is read only for logging: index 0 is logged as the
                    // penetration server and index 1 as the user authentication server.
                    String[] currentServer = ClientCore.getInstance().getCurrentServer();
                    Log.i("WriteLogThread", "当前穿透服务器地址:" + currentServer[0]);
                    Log.i("WriteLogThread", "当前用户认证服务器地址:" + currentServer[1]);
                    AppSettings preferences = AppSettings.getInstance(getActivity());
                    // Only an online login flags the vendor and area data for reloading, starts
                    // the device loading service, and stores the password and login username. An
                    // offline login stores just the username.
                    if (!isOfflineLogin) {
                        AppState.needReGetVandersManager_LOGIN = true;
                        AppState.needReGetAreaManager_Login = true;
                        getActivity().startService(new Intent(getActivity(), LoadDeviceService.class));
                        preferences.setUsername(params.getUsername());
                        preferences.setPassword(params.getPwd());
                        preferences.setLoginUsername(params.getUsername());
                    } else {
                        preferences.setUsername(params.getUsername());
                    }
                    preferences.setLoggedIn(true);
                    // Type 1 writes the username record file; see saveLoginRecord.
                    saveLoginRecord(params.getUsername(), 1);
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    // Finishing the host activity after starting MainActivity takes the login
                    // screen out of the task, so Back does not return to it.
                    getActivity().finish();
                    dialog.onSuccess(null);
                }

                @Override
                public void onError(Object error) {
                    dialog.onError(error);
                    // The error is assumed to be a String; any other type would throw
                    // ClassCastException here after the dialog has already been notified.
                    String msg = (String) error;
                    showToast(msg);
                }
            }, getActivity());
        } catch (SdkException e) {
            // A request that fails to start is reported like a failed login, with the exception
            // message forwarded to the dialog.
            e.printStackTrace();
            showToast(getString(R.string.loginfail));
            dialog.onError(e.getMessage());
        }
    }

    /**
     * Works on the child manager, so the container id must be inside this fragment's own layout.
     */
    public void replaceChildFragment(int id, Fragment fragment, boolean addBackStack) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Tagging by simple class name lets the fragment be found later with findFragmentByTag,
        // for example "LoginFragment".
        transaction.replace(id, fragment, fragment.getClass().getSimpleName());
        if (addBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void saveLoginRecord(String loginRecord, int type) {
        storageRoot = StorageUtil.getInstance().getExternalDir();
        // The result is "<external dir>/<app_name>/loadMessDir/", and the directories are created
        // before each save.
        loadMessageDir = storageRoot + "/" + getString ( R.string.app_name ) + "/loadMessDir/";
        userNameFileName = "userNameDir.txt";
        clientIdFileName = "clientIdDir.txt";
        FileUtil.makeDirs(loadMessageDir);
        // Any type other than 0 writes the username file, so the 1 passed by doLogin selects
        // userNameDir.txt.
        if (type == 0) {
            //type=0表示存入 clientId 记录
            AccountManager.getInstance().save(loadMessageDir+clientIdFileName, loginRecord);
        } else {
            //type=1表示存入用户名记录
            AccountManager.getInstance().save(loadMessageDir+userNameFileName, loginRecord);
        }
    }
}
