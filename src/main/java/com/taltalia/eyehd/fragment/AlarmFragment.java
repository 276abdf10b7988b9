/*
 * Hosts the alarm section: two tab views switch the child area R.id.alarm_content between the
 * message list and the push setting list, and showChannelSelector puts a single-choice channel
 * picker there. Each swap goes onto the child back stack. On creation it raises
 * AppState.alarmActive and needAutoRefresh; AlarmManagementSettingFragment reads needAutoRefresh
 * once to start a pull refresh. The fragment also mirrors its visibility into
 * AppState.alarmVisible.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.common.AppState;
import app.common.ChoiceMode;
import app.model.AlarmMessage;

import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends BaseFrg implements View.OnClickListener{
    private View rootView;
    private LinearLayout msgTab, pushTab;
    /**
     * 0 is the message tab and 1 is the push setting tab; -1 while the channel selector or its
     * results fill the content. onCreateView shows the message content and sets 0.
     */
    private int selectedTab = 0;
    private AlarmFragment parentAlarmFragment;

    /**
     * Static, so it is shared by every instance and outlives the fragment.
     */
    public static List<AlarmMessage> alarmMessages = new ArrayList<>();

    /**
     * Adding to the back stack lets back restore the previous child content.
     */
    private void replaceContent(BaseFrg fg) {
        getChildFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.alarm_content, fg)
                .commit();

    }
    public void showChannelSelector() {

        Bundle bundle = new Bundle();
        bundle.putSerializable("choiceMode", ChoiceMode.SINGLE);
        bundle.putBoolean("isFromAlarm", true);
        SelectChannelFrg frg = new SelectChannelFrg();
        frg.setArguments(bundle);

        replaceChildFragment(R.id.alarm_content, frg, true);
        // -1 matches neither tab, so the next click on either tab replaces the picker.
        selectedTab = -1;
    }

    @Override
    public void onClick(View v) {
        if(parentAlarmFragment == null)
            parentAlarmFragment = (AlarmFragment) getParentFragment();
        switch (v.getId()) {
            case R.id.ll_alarm_msg:
                // Only a change of tab replaces content, so repeated taps do not stack copies on
                // the back stack.
                if (selectedTab != 0) {
                    replaceContent(new AlarmMsgFragment());
                    msgTab.setBackgroundResource(R.color.topreview_bg_pressed);
                    pushTab.setBackgroundResource(R.color.white);
                }
                selectedTab = 0;
                break;
            case R.id.ll_alarm_push:
                if ( 1 != selectedTab) {
                    replaceContent(new AlarmManagementSettingFragment());
                    pushTab.setBackgroundResource(R.color.topreview_bg_pressed);
                    msgTab.setBackgroundResource(R.color.white);
                }
                selectedTab = 1;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm, null);
        msgTab = (LinearLayout) rootView.findViewById(R.id.ll_alarm_msg);
        pushTab = (LinearLayout) rootView.findViewById(R.id.ll_alarm_push);
        msgTab.setOnClickListener(this);
        pushTab.setOnClickListener(this);

        // Raising needAutoRefresh makes the next push setting list load its devices through an
        // automatic pull refresh.
        AppState.alarmActive = true;
        AppState.needAutoRefresh = true;
        replaceContent(new AlarmMsgFragment());
        selectedTab = 0;

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // alarmVisible changes only on hide or show, not when the view is first created.
        if (hidden) {
            AppState.alarmVisible = false;
        } else
            AppState.alarmVisible = true;
    }
}
