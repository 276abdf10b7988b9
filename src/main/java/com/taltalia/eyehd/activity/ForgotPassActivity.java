/*
 * Lets a user ask for their password to be sent to their email. The screen is laid out in
 * fractions of the display size, and the username field is prefilled from the launching intent's
 * "username" extra. The send button runs sendPassword, which checks for a non-empty name and a
 * network, then passes the name to AccountManager.sendPasswordToEmail with a LoadingDialog
 * callback. On success the button itself shows the status, either a not-registered message or a
 * masked email address, and stays unclickable for 3 seconds before its label returns.
 */
package com.taltalia.eyehd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.listener.callback.DebouncedClickListener;
import app.listener.callback.LoadingDialog;

import com.taltalia.eyehd.app.BaseActivity;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.CommonUtils;
import com.spcprocloudhd.eyehd.R;

public class ForgotPassActivity extends BaseActivity{
	private RelativeLayout rl_fogot_pwd_title,rl_contain_all_fogot_pwd;
    private ImageView back_send_pwd;
    private LinearLayout ll_username_send_pwd;
    private Button sendButton;
    private int screenheight ,screenwidth;
    private EditText et_username_find_pass ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenwidth = wm.getDefaultDisplay().getWidth();
        screenheight = wm.getDefaultDisplay().getHeight();
        et_username_find_pass = (EditText) findViewById(R.id.et_username_find_pass) ;
        rl_fogot_pwd_title = (RelativeLayout) findViewById(R.id.rl_fogot_pwd_title);
        rl_contain_all_fogot_pwd = (RelativeLayout) findViewById(R.id.rl_contain_all_fogot_pwd);
        ll_username_send_pwd = (LinearLayout) findViewById(R.id.ll_username_send_pwd);
        sendButton = (Button) findViewById(R.id.bt_send_pwd); // 找回密码
        back_send_pwd = (ImageView) findViewById(R.id.iv_back_send_pwd);

        // Sizes come from the raw display. On 1280x800, for example, the container is 512 wide
        // with side margins of 256 and top and bottom margins of 266, the title row is 40 high,
        // the username row 66 and the button 53.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) rl_contain_all_fogot_pwd.getLayoutParams();
        containerParams.width = screenwidth * 2 / 5;
        containerParams.height = screenheight;
        containerParams.setMargins(screenwidth / 5, screenheight/3, screenwidth/5, screenheight/3);
        rl_contain_all_fogot_pwd.setLayoutParams(containerParams);
        ViewGroup.LayoutParams titleParams = rl_fogot_pwd_title.getLayoutParams();
        titleParams.height = screenheight / 20;
        rl_fogot_pwd_title.setLayoutParams(titleParams);

        ViewGroup.LayoutParams usernameRowParams = ll_username_send_pwd.getLayoutParams();
        usernameRowParams.height = screenheight / 12;
        ll_username_send_pwd.setLayoutParams(usernameRowParams);
        ViewGroup.LayoutParams sendButtonParams = sendButton.getLayoutParams();
        sendButtonParams.height = screenheight / 15;
        sendButton.setLayoutParams(sendButtonParams);

        RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) back_send_pwd.getLayoutParams();
        // The back icon sits 50 px from the left and two fifths of the screen height from the top,
        // which is 320 px on an 800-high display.
        backParams.setMargins(50, screenheight*2/5, 0, 0);
        back_send_pwd.setLayoutParams(backParams);

        back_send_pwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ForgotPassActivity.this.finish();
            }
        });
        sendButton.setOnClickListener(new DebouncedClickListener(){

            @Override
            public void onSafeClick(View v) {
            	sendPassword(getBaseContext());
            }
        });
        // A missing extra gives null, which leaves the field empty.
        Intent intent = getIntent() ;
        String username = intent.getStringExtra("username");
        et_username_find_pass.setText(username);
	}

    private String username;
    // 发送密码
	private void sendPassword(final Context context) {
		// The name is sent exactly as typed, without trimming, so a name made only of spaces
		// passes the empty check.
		username = et_username_find_pass.getText().toString();
		if (username.isEmpty()) { // 输入信息检查
			Toast.makeText(ForgotPassActivity.this,getString(R.string.input_username), Toast.LENGTH_SHORT).show();
			return;
		} else if (!CommonUtils.isNetworkAvailable(this)){
			showToast(getString(R.string.networkerro));
			return;
		}
        // The button and toast updates happen in this callback's onSuccess and onError; the base
        // Context is passed as the last argument.
        AccountManager.getInstance().sendPasswordToEmail(username, new LoadingDialog(ForgotPassActivity.this) {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // An empty string means no address was found for the name; any other result is
                // handled as an email containing '@'.
                String result = (String) object;
                if(result.equals("")){
                    sendButton.setText(getString(R.string.login_username_not_registered));
                }else {
                    // 隐藏邮箱用户名部分
                    String before = result.substring(0,result.indexOf('@'));
                    StringBuffer stringBuffer = new StringBuffer();
                    if(before.length()>3){
                        for (int i = 3; i < before.length();i++){
                            stringBuffer.append('*');
                        }
                        result=result.substring(0,3)+stringBuffer.toString()+result.substring(result.indexOf('@'));
                    }else{
                        for (int i = 0;i<before.length();i++){
                            stringBuffer.append('*');
                        }
                        result=stringBuffer.toString()+result.substring(result.indexOf('@'));
                    }
                    sendButton.setText(getString(R.string.has_sent)+" : "+result);
                }
                // Both outcomes block further clicks. The Handler posts to the looper of the
                // thread running onSuccess and after 3000 ms restores the send label and
                // clickability.
                sendButton.setClickable(false);
                (new Handler()).postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        sendButton.setText(getString(R.string.send_password_to_email));
                        sendButton.setClickable(true);
                    }
                },3000);
            }

            @Override
            public void onError(Object obj) {
                super.onError(obj);
                // The error object is cast to String, so the callback must deliver a String
                // message, which is then shown as a short toast.
                String result = (String) obj;
                Toast.makeText(ForgotPassActivity.this,result, Toast.LENGTH_SHORT).show();
            }
        },getBaseContext());

    }
}
