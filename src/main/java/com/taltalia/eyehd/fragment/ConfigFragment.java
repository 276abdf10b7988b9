/*
 * Hosts the settings screen in two child containers: config_menu_content holds the side menu, and
 * config_content_fragment holds the page picked from it. Each show method places a new fragment
 * instance in the page container and adds the change to the child back stack, so back returns to
 * the page shown before. The one exception is showConfigContent, which fills the menu container
 * without a back stack entry. It also wires the host activity's menu icon to
 * MainActivity.toggleMenu, and showHelp sets the global AppState.showingHelp flag.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.common.AppState;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

public class ConfigFragment extends BaseFrg implements View.OnClickListener {
    private View view;
    /**
     * Host activity, cast in onCreateView and used by onClick to toggle the menu.
     */
    private MainActivity mainActivity;


    /**
     * 显示关于
     */
    public void showAbout() {
        AboutFragment fragment = new AboutFragment();
        // commit is asynchronous, so the new page appears once the main thread runs the pending
        // transaction, not when this method returns. addToBackStack records the whole transaction,
        // whatever its place in the chain.
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示警报设置界面
     */
    public void showAlarmSetting() {
        AlarmSettingFragment fragment = new AlarmSettingFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示取消密码保护
     */
    public void showCancelPass() {
        CancelPassFragment fragment = new CancelPassFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示配置左边栏
     */
    public void showConfigContent() {
        ConfigContentFragment fragment = new ConfigContentFragment();
        // Kept off the back stack so a back press never pops the menu out of its container.
        getChildFragmentManager().beginTransaction().replace(R.id.config_menu_content, fragment).commit();
    }


    /**
     * 显示帮助页面
     */
    public void showHelp() {
        // The flag is set at once, before the committed transaction has shown the help page.
        AppState.showingHelp = true;
        HelpFragment fragment = new HelpFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示修改密码
     */
    public void showModifyPassword() {
        ModifyPasswordFragment fragment = new ModifyPasswordFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示密码保护
     */
    public void showPassProtect() {
        PassProtectFragment fragment = new PassProtectFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示开启密码保护
     */
    public void showPasswordProtectSetting() {
        PasswordProtectSettingFragment fragment = new PasswordProtectSettingFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }

    /**
     * 显示版本特征
     */
    public void showVersionFeature() {
        VersionFeatureFragment fragment = new VersionFeatureFragment();
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.config_content_fragment, fragment).commit();
    }



    /************************
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     ***********************/
    @Override
    public void onClick(View v) {
        // Only the activity's iv_menu icon is handled; all other ids fall through with no effect.
        switch (v.getId()) {
            case R.id.iv_menu:
                mainActivity.toggleMenu();
                break;
            default:
                break;

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // A view keeps one click listener, so this replaces any earlier listener on the activity's
        // menu icon each time the view is created.
        mainActivity.findViewById(R.id.iv_menu).setOnClickListener(this);
        view = inflater.inflate(R.layout.fragment_config, null);
        // The menu comes first, then the password protection page as the default. That default
        // page is not on the back stack, so back never empties the page. A view made again finds
        // both still there.
        if (getChildFragmentManager().findFragmentById(R.id.config_menu_content) == null) {
            showConfigContent();
            getChildFragmentManager().beginTransaction().replace(R.id.config_content_fragment, new PassProtectFragment()).commit();
        }
        return view;
    }
}
