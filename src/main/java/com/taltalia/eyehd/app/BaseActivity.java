package com.taltalia.eyehd.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.listener.QueryCallback;
import shared.core.common.data.AppStateChecker;
import app.handler.MessageHandler;

import com.Player.web.websocket.ClientCore;
import com.taltalia.eyehd.activity.StartActivity;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.StorageUtil;
import com.spcprocloudhd.eyehd.R;

/**
 * Common base for the app's screens. It checks app state on creation, shows one reused toast, and
 * sets up title-bar views by mode. It hides the soft keyboard on touches outside the focused field
 * and writes login info to files under external storage. connectClient and confirmExit both call
 * PushSender.send with code 1 and turn the reply's what code into 1 or -1 on a MessageHandler that
 * wraps the caller's QueryCallback. Subclasses read the public image fields after setTitleBar to
 * attach their own click listeners.
 */
public class BaseActivity extends AndroidBaseActivity_SFA {

    /**
     * Null until connectClient stores the ClientCore singleton here.
     */
    public ClientCore clientCore;
    private String rootDir;
    private Toast toast;
    public static AppSettings sessionManager;
    /**
     * These paths are static and are rebuilt on each saveLoginInfo call.
     */
    private static String messageDir;
    private static String userNameFileName;
    private static String clientIdFileName;
    public ImageView menuImage, deviceImage, saveImage, backImage, rightImage;
    private TextView titleText;

    public void setTitleText(String text) {
        // Looked up on each call; the layout must contain tv_app_title_text, or findViewById
        // returns null and setText throws.
        titleText = (TextView) findViewById(R.id.tv_app_title_text);
        titleText.setText(text);
        titleText.setVisibility(View.VISIBLE);
    }

    public boolean isEmptyString(String string) {
        return TextUtils.isEmpty(string);
    }

    public void showToast(String str) {
        // A null message is dropped without showing anything.
        if (str == null)
            return;
        // One toast is reused, so quick successive calls replace the visible text instead of
        // queuing several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }
        toast.show();
    }

    public LayoutInflater getInflater() {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this activity is already in the activity list and the
        // screen size is set before the check.
        AppStateChecker.check(this, StartActivity.class);
    }

    public void connectClient(QueryCallback queryCallback) {
        final MessageHandler handler = new MessageHandler(queryCallback);
        clientCore = ClientCore.getInstance();
        try {
            PushSender.send(this, clientCore, 1, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // With local login every reply counts as success. Otherwise 6 maps to 1, and
                    // -6 or any other code maps to -1. For example, what=3 becomes -1.
                    if (!AppSettings.getInstance(BaseActivity.this).isLocalLogin()) {
                        switch (msg.what) {
                            case 6:
                                handler.sendEmptyMessage(1);
                                break;
                            case -6:
                                handler.sendEmptyMessage(-1);
                                break;
                            default:
                                handler.sendEmptyMessage(-1);
                                break;
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        } catch (Exception e) {
            // When send throws, the callback handler is never sent a message.
            e.printStackTrace();
        }
    }

    /**
     * @param barMode   (  显示什么样的标题栏，1:只显示返回按钮；2：显示设备按钮；3：显示设备按钮和菜单;4:显示返回和右侧按钮 )
     */
    public void setTitleBar(String title,int barMode) {
        // Modes 5 to 8 also exist: 5 shows back and hides the right button; 6 shows back and right
        // with the add-playback icon; 7 shows back and right with the save icon; 8 shows back and
        // save. In modes 7 and 8 back gets no listener here. Any other mode only looks up the
        // title view and leaves its text unchanged.
        titleText = (TextView) findViewById(R.id.tv_app_title_text);
        switch (barMode) {
            case 1:
                titleText.setText(title);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);
                // In modes 1, 4, 5 and 6 the back button finishes the activity.
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                break;
            case 2:
                titleText.setText(title);
                // No listener is set; callers use the public deviceImage field to handle taps.
                deviceImage = (ImageView) findViewById(R.id.iv_device);
                deviceImage.setVisibility(View.VISIBLE);
                break ;
            case 3 :
                titleText.setText(title);
                deviceImage = (ImageView) findViewById(R.id.iv_device);
                deviceImage.setVisibility(View.VISIBLE);
                // Like deviceImage, menuImage gets its click handling from the subclass.
                menuImage = (ImageView) findViewById(R.id.iv_menu);
                menuImage.setVisibility(View.VISIBLE);
                break ;
            case 4 :
                titleText.setText(title);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);

                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                rightImage = (ImageView) findViewById(R.id.iv_right);
                rightImage.setVisibility(View.VISIBLE);
                break ;

            case 5 :
                titleText.setText(title);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                rightImage = (ImageView) findViewById(R.id.iv_right);
                rightImage.setVisibility(View.GONE);
                break ;

            case 6 :
                titleText.setText(title);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                rightImage = (ImageView) findViewById(R.id.iv_right);
                rightImage.setImageResource(R.drawable.selector_add_playback);
                rightImage.setVisibility(View.VISIBLE);
                break ;

            case 7:
                titleText.setText(title);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);
                rightImage = (ImageView) findViewById(R.id.iv_right);
                rightImage.setImageResource(R.drawable.selector_devadd_save);
                rightImage.setVisibility(View.VISIBLE);
                break ;
            case 8:
                titleText.setText(title);
                saveImage = (ImageView) findViewById(R.id.iv_save);
                backImage = (ImageView) findViewById(R.id.iv_back);
                backImage.setVisibility(View.VISIBLE);
                saveImage.setVisibility(View.VISIBLE);
                break ;
            default:
                break;
        }
    }

    public String formatString(String string, Object... args) {
        // Uses the default locale; a pattern that does not match the arguments throws an
        // IllegalFormatException.
        return String.format(string, args);
    }

    public void showToastResId(int resId) {
        // Built with the application context, unlike showToast; both share one toast field, so
        // whichever method runs first fixes the context.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a finger-down is checked; CommonUtils decides whether the touch falls outside the
        // focused field.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (CommonUtils.isTouchOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard(IBinder token) {
        // A null token, for example when no window is attached, is ignored.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public String getTextOf(Object gettable) {
        // Any object that is not a TextView, including null, logs a warning and returns an empty
        // string.
        if (gettable instanceof TextView) {
            return ((TextView) gettable).getText().toString();
        } else if (gettable instanceof EditText) {
            return ((EditText) gettable).getText().toString();
        } else if (gettable instanceof Button) {
            return ((Button) gettable).getText().toString();
        } else if (gettable instanceof CheckBox) {
            return ((CheckBox) gettable).getText().toString();
        } else {
            Logger.warn("类型转换异常");
            return "";
        }
    }

    /**
     * 保存登录信息 ( 本地保存存储的登录信息  包括用户名和ID )
     */
    public void saveLoginInfo(String infoStr,int type) {
        // The directory is created before writing. With type 0 the text goes to clientIdDir.txt
        // under the external dir's app-name/loadMessDir folder.
        rootDir = StorageUtil.getInstance().getExternalDir();
        messageDir = rootDir + "/" + getString(R.string.app_name) + "/loadMessDir/";
        userNameFileName = "userNameDir.txt";
        clientIdFileName = "clientIdDir.txt";
        FileUtil.makeDirs(messageDir);
        // Type 0 saves the client id; any other value, such as 1 or -1, saves to the username
        // file.
        if (type == 0) {
            AccountManager.getInstance().save(messageDir + clientIdFileName ,infoStr);

        } else {
            AccountManager.getInstance().save(messageDir + userNameFileName,infoStr);
        }

    }


    /**
     * 弹出退出对话框
     */
    public void confirmExit(QueryCallback queryCallback) {
        // Unlike connectClient, this reply mapping has no local-login shortcut, and send is not
        // wrapped in a try block.
        final MessageHandler handler = new MessageHandler(queryCallback);
        AlertDialog.Builder warnDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.isExit))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sent only after the user confirms; 6 maps to 1, and every other code
                        // maps to -1.
                        PushSender.send(BaseActivity.this, ClientCore.getInstance(), 1, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 6:
                                        handler.sendEmptyMessage(1);
                                        break;
                                    case -6:
                                        handler.sendEmptyMessage(-1);
                                        break;
                                    default:
                                        handler.sendEmptyMessage(-1);
                                        break;
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel sends nothing, so the callback never fires and the dialog just
                    // closes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });// 对话框退出系统
        warnDialog.create().show();

    }

}
