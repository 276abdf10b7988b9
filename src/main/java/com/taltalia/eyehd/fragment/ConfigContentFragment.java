/*
 * Builds the settings side menu, with rows for password protection, alarm settings, help, about
 * and logout; each row is a layout, an icon and a label. A tap on one of the first four rows
 * highlights that row through highLightMenu and asks the parent ConfigFragment to show the
 * matching page. A tap on logout highlights its row and asks MainActivity to switch page instead.
 * Setup also hides the host activity's back and save icons, shows its menu icon, and shows a
 * marker on the about row when AppSettings reports a new version. The parent must be a
 * ConfigFragment and the host a MainActivity, or the casts fail.
 */
package com.taltalia.eyehd.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.callback.DebouncedClickListener;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.spcprocloudhd.eyehd.R;

public class ConfigContentFragment extends BaseFrg implements
        View.OnClickListener {
    private View view;
    private LinearLayout passProtectLayout, alarmLayout, logoutLayout, helpLayout, aboutLayout;
    private ImageView passwordProtectIcon, alarmIcon, logoutIcon, helpIcon, aboutIcon, aboutNewIcon;
    /**
     * Parent fragment that shows the pages. It is set in onCreateView and read again in the click
     * handlers if it is still null.
     */
    private ConfigFragment configFragment;
    private ImageView activityBackIcon, activitySaveIcon, activityMenuIcon;
    private TextView passProtectText, alarmText, logoutText, helpText, aboutText;

    /*
     * 菜单栏中的Linearlayout
     */
    private void findViews() {
        // The row ids are linearLayout1, 3, 4, 5 and 6, for password protection, alarm, help,
        // about and logout in that order.
        passProtectLayout = (LinearLayout) view
                .findViewById(R.id.linearLayout1);
        passwordProtectIcon = (ImageView) view
                .findViewById(R.id.iv_password_protect);
        passProtectText = (TextView) view
                .findViewById(R.id.tv_pass_protect);

        logoutLayout = (LinearLayout) view.findViewById(R.id.linearLayout6);
        logoutIcon = (ImageView) view.findViewById(R.id.iv_logout);
        logoutText = (TextView) view.findViewById(R.id.tv_logout);

        alarmLayout = (LinearLayout) view.findViewById(R.id.linearLayout3);
        alarmIcon = (ImageView) view.findViewById(R.id.iv_alarm_setting);
        alarmText = (TextView) view.findViewById(R.id.tv_alarm_setting);

        helpLayout = (LinearLayout) view.findViewById(R.id.linearLayout4);
        helpIcon = (ImageView) view.findViewById(R.id.iv_help);
        helpText = (TextView) view.findViewById(R.id.tv_help);


        aboutLayout = (LinearLayout) view.findViewById(R.id.linearLayout5);
        aboutIcon = (ImageView) view.findViewById(R.id.iv_about);
        aboutText = (TextView) view.findViewById(R.id.tv_about);

        // These three icons are looked up in the host activity's layout, not in this fragment's
        // view. So the fragment must be attached, and the activity layout must contain iv_back,
        // iv_save and iv_menu, or setVisibility throws a NullPointerException.
        activityBackIcon = (ImageView) getActivity().findViewById(R.id.iv_back);
        activitySaveIcon = (ImageView) getActivity().findViewById(R.id.iv_save);
        activityBackIcon.setVisibility(View.GONE);
        activitySaveIcon.setVisibility(View.GONE);
        activityMenuIcon = (ImageView) getActivity().findViewById(R.id.iv_menu);
        activityMenuIcon.setVisibility(View.VISIBLE);

        aboutNewIcon = (ImageView) view.findViewById(R.id.iv_about_new);
    }

    /*
     * 点击注销按钮根据登录状态切换到不同的页面
     */
    private void changePageByState() {
        // The host activity must be a MainActivity. Index 6 is past the last page with either
        // login type (six pages or five), which switchPage takes as logout.
        MainActivity activity = (MainActivity) getActivity();
        activity.switchPage(6);

    }
    /**
     * INVISIBLE hides the marker but keeps its space, so the about row does not change size
     * whether or not a new version exists.
     */
    private void showAboutNewIcon(){
        boolean isShowAboutNewIcon = AppSettings.getInstance(getActivity()).hasNewVersion();
        if (isShowAboutNewIcon) {
            aboutNewIcon.setVisibility(View.VISIBLE);
        } else {
            aboutNewIcon.setVisibility(View.INVISIBLE);
        }
    }
    /************************
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     ***********************/
    @Override
    public void onClick(View v) {
        // Guards against the field being unset when a click arrives, by reading the parent again.
        if (null == configFragment) {
            configFragment = (ConfigFragment) getParentFragment();
        }

        // The logout row has its own listener in setListeners and has no case here. Ids not listed
        // are ignored.
        switch (v.getId()) {
            case R.id.linearLayout1:// 密码保护
                highLightMenu(passwordProtectIcon, passProtectLayout,
                        R.drawable.ico_lock_select, passProtectText);
                configFragment.showPassProtect();

                break;
            case R.id.linearLayout3:// 警报设置
                highLightMenu(alarmIcon, alarmLayout,
                        R.drawable.ico_alarm_select, alarmText);
                configFragment.showAlarmSetting();
                break;
            case R.id.linearLayout4:// 帮助
                highLightMenu(helpIcon, helpLayout, R.drawable.ico_help_select,
                        helpText);
                configFragment.showHelp();
                break;
            case R.id.linearLayout5:// 关于
                highLightMenu(aboutIcon, aboutLayout,
                        R.drawable.ico_more_info_select, aboutText);
                configFragment.showAbout();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent view, so layout parameters on the layout's root element are
        // not applied against the container.
        view = inflater.inflate(R.layout.fragment_config_content, null);
        configFragment = (ConfigFragment) getParentFragment();
        // Runs before showAboutNewIcon and setListeners, because both use the fields that
        // findViews fills.
        findViews();
        showAboutNewIcon();
        setListeners();
        return view;
    }

    private void setListeners() {
        passProtectLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        // Unlike the other four rows, logout does not go through onClick; its work runs in
        // onSafeClick of a DebouncedClickListener.
        logoutLayout.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                if (null == configFragment) {
                    configFragment = (ConfigFragment) getParentFragment();
                }
                // The row is highlighted first, and then changePageByState asks the activity to
                // leave this screen.
                highLightMenu(logoutIcon, logoutLayout,
                        R.drawable.ico_logout_select, logoutText);
                changePageByState();
            }
        });
    }

    /**
     * Resets all five rows to a white background, a normal icon and black text, then restyles only
     * the chosen row. For example, a tap on alarm leaves four white rows and gives the alarm row
     * the topreview_bg_pressed colour, ico_alarm_select and white text. The reset must come first,
     * or it would undo the highlight.
     */
    private void highLightMenu(ImageView icon, LinearLayout layout,
                               int iconId, TextView text) {
        passProtectLayout.setBackgroundColor(Color.WHITE);
        passwordProtectIcon.setImageResource(R.drawable.ico_lock);
        passProtectText.setTextColor(Color.BLACK);

        alarmLayout.setBackgroundColor(Color.WHITE);
        alarmIcon.setImageResource(R.drawable.ico_alarm);
        alarmText.setTextColor(Color.BLACK);

        helpLayout.setBackgroundColor(Color.WHITE);
        helpIcon.setImageResource(R.drawable.ico_help);
        helpText.setTextColor(Color.BLACK);

        aboutLayout.setBackgroundColor(Color.WHITE);
        aboutIcon.setImageResource(R.drawable.ico_more_info);
        aboutText.setTextColor(Color.BLACK);


        logoutLayout.setBackgroundColor(Color.WHITE);
        logoutIcon.setImageResource(R.drawable.ico_logout);
        logoutText.setTextColor(Color.BLACK);

        layout.setBackgroundColor(getResources().getColor(
                R.color.topreview_bg_pressed));
        icon.setImageResource(iconId);
        text.setTextColor(Color.WHITE);
    }

}
