/*
 * Shows alarm messages returned by a query built from this fragment's arguments, and lets the user
 * delete them or open live preview or playback for the alarm's device. onResume, which also runs
 * when the fragment is shown again, calls loadAlarms. Its callbacks replace alarmList and push it
 * to the adapter. Deletes go through AlarmService, sending either selectedAlarms or a keyed copy
 * of the listed alarms. When the adapter reports a selection through onSelect, a dialog offers
 * preview or playback. Both options resolve the device by name through findDeviceId and
 * devicesByAddress, set AppState fields and ask MainActivity to show the player fragment.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.AlarmMsgAdapter;
import app.exception.DataException;
import app.listener.SelectCallback;
import app.listener.callback.LoadingDialog;
import app.model.AlarmMessage;
import app.model.AlarmMode;
import app.model.AlarmQuery;
import app.model.Device;
import app.common.AppState;
import app.db.ActivityCleanup;

import com.Player.Source.Date_Time;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AlarmService;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.stickyListHeaders.StickyListHeadersListView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：报警消息列表Frg
 */
public class SearchedAlarmMsgFragment extends BaseFrg implements View.OnClickListener, SelectCallback, MainActivity.OnContentShowCompletedListener {
    /**
     * Overwritten on every scroll callback with the list's current item count.
     */
    private int totalItemCount;
    private Dialog typeDialog;
    /**
     * Built by initStartTime with hour, minute and second set to zero; onDestroyView sets it back
     * to null.
     */
    public Date_Time startTime;
    private View rootView;
    private StickyListHeadersListView alarmListView;
    private AlarmMsgAdapter alarmAdapter;
    public AlarmMode alarmMode;
    private AlarmFragment alarmParent;
    private List<AlarmMessage> alarmList = new ArrayList<>();
    /**
     * Alarms to delete, keyed by int. The long-click handler clears it and puts the pressed alarm
     * at key 0.
     */
    private SparseArray<AlarmMessage> selectedAlarms = new SparseArray<>();
    private boolean canLoadMore;
    private boolean loading;
    private MainActivity mainActivity;

    public SearchedAlarmMsgFragment() {
    }

    private void deleteAllAlarms() {
        // The listed results alone are deleted, not every alarm of the account.
        SparseArray<AlarmMessage> listed = new SparseArray<>();
        // Keys are list positions, so three listed alarms become keys 0, 1 and 2.
        for (int i = 0; i < alarmList.size(); i++) {
            listed.put(i, alarmList.get(i));
        }
        AlarmService.getInstance().deleteAlarms(listed, new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                showToast(getString(R.string.delete_failed));
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                alarmAdapter.clearAll();
                showToast(getString(R.string.delete_succeed));
            }
        });
    }

    private void deleteSelectedAlarms() {
        AlarmService.getInstance().deleteAlarms(selectedAlarms, new LoadingDialog(getActivity()) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // Removes from the adapter the same entries that were sent for deletion.
                alarmAdapter.removeSelected(selectedAlarms);
            }
        });
    }

    private void initStartTime() {
        startTime = new Date_Time();
        startTime.hour = 0;
        startTime.minute = 0;
        startTime.second = 0;
    }

    private void initListView() {
        deleteAllIcon.setOnClickListener(this);
        alarmListView = (StickyListHeadersListView) rootView.findViewById(R.id.lv_alarm);
        alarmAdapter = new AlarmMsgAdapter(getActivity(), alarmList, alarmMode);
        alarmAdapter.setOnItemSelectorListener(this);
        alarmListView.setAdapter(alarmAdapter);

        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first means only the pressed alarm is sent, even if an earlier long
                // press left an entry behind.
                selectedAlarms.clear();

                selectedAlarms.put(0, alarmList.get(position));

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.resure_delete))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        deleteSelectedAlarms();
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create().show();
                // Returning true consumes the long press, so the item click handler does not also
                // run for it.
                return true;
            }
        });
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = new Device();
                AlarmMessage alm = alarmAdapter.getItem(position);
                String devName = alm.getDev_name();
                // The id comes from a name search over cached child devices; if devicesByAddress
                // has no such key, the click does nothing and records nothing.
                String devUid = findDeviceId(devName);
                device.setDeviceId(devUid);
                if (!AndroidApplication.devicesByAddress.containsKey(devUid))
                    return;
                device.setDevicename(devName);
                Device dev = AndroidApplication.devicesByAddress.get(devUid);
                // The alarm id is recorded only once, and the adapter is told to redraw only when
                // a new record was made.
                if (ActivityCleanup.getInstance(getActivity()).find(alm.getAlarm_id()) == null) {
                    ActivityCleanup.getInstance(getActivity()).record(alm.getAlarm_id());
                    alarmAdapter.notifyDataSetChanged();
                }
            }
        });
        alarmListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The outer field is named explicitly because the parameter of the same name hides
                // it.
                SearchedAlarmMsgFragment.this.totalItemCount = totalItemCount;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (alarmParent == null) {
            // Looked up on the first click; the parent must be an AlarmFragment or this cast
            // throws.
            alarmParent = (AlarmFragment) getParentFragment();
        }
        //清空所有报警消息
        if (v == deleteAllIcon) {
            // The confirmation appears only when at least one alarm is listed.
            if (alarmList != null && alarmList.size() != 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.resure_delete))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        deleteAllAlarms();
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create().show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_searched_alarm_msg, null);
        // The host must be a MainActivity. It is kept for opening the player fragments and is
        // given this fragment as its content-shown listener.
        mainActivity = (MainActivity) getActivity();
        setupTitleBar(rootView, getString(R.string.search_result), 17);
        // alarmMode must be set before initListView, because the adapter is built with it.
        alarmMode = AlarmMode.Normal;
        initListView();

        initStartTime();
        mainActivity.setOnContentShowCompletedListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        startTime = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPause();
        } else {
            // Showing the fragment first runs a query with an empty device id and no time bounds,
            // and then onResume runs the query built from the arguments.
            loadAlarms("", null, null, 0);

            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        // These locals hide the startTime field; they hold the strings stored in the arguments.
        String startTime = bundle.getString("startTime");
        String endTime = bundle.getString("endTime");
        int fileType = bundle.getInt("fileType", 0);
        // The arguments must hold a non-empty device list. Only the first device's id is queried,
        // so with two devices selected the second one is ignored.
        List<Device> selectedDevices = (List<Device>) bundle.getSerializable("selectedDevices");
        Device device = selectedDevices.get(0);
        loadAlarms(device.getDeviceId(), startTime, endTime, fileType);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //打开预览界面
    public void openPreview(final AlarmMessage selectedAlarm) {
        // Re-read when null so the method still has the activity if it runs before onCreateView
        // has set the field.
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        ArrayList<Device> selectedDevices = new ArrayList<>();
        // This is null when no cached device has the alarm's device name; nothing opens then.
        Device dev = getDeviceForAlarm(selectedAlarm);
        if (dev == null)
            return;
        selectedDevices.add(dev);

        PreviewFragment fragment = new PreviewFragment();
        // AppState is set before the fragment is shown: a one-device list, autoPlay off and
        // startPlaying on.
        AppState.selectedDevices = selectedDevices;
        AppState.autoPlay = false;
        AppState.startPlaying = true;
        mainActivity.showPreviewFragment(fragment);
    }

    //获取设备信息
    public String findDeviceId(String deviceName) {
        // Walks each cached device's children in cache order and returns the id of the first child
        // whose name equals deviceName. A DataException for one parent is printed and the search
        // goes on; null is returned when nothing matches. deviceName must be non-null once any
        // child list is non-empty.
        for (Device device : DeviceCache.devices) {
            try {
                List<Device> devs = DeviceManager.getInstance().getChildDevices(device, null, null, new LoadingDialog());
                if (devs == null) {
                    continue;
                }
                for (Device dev : devs) {
                    if (deviceName.equals(dev.getDevicename())) {
                        return dev.getDeviceId();
                    }
                }
            } catch (DataException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    //打开回放界面
    public void openPlayback(final AlarmMessage selectedAlarm) {
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        ArrayList<Device> selectedDevices = new ArrayList<>();
        Device dev = getDeviceForAlarm(selectedAlarm);
        if (dev == null)
            return;
        selectedDevices.add(dev);

        PlaybackFragment fragment = new PlaybackFragment();
        AppState.selectedDevices = selectedDevices;
        // Playback also receives the chosen alarm itself through AppState.playbackAlarm.
        AppState.playbackAlarm = selectedAlarm;
        AppState.autoPlay = false;
        AppState.startPlaying = true;
        mainActivity.showPlaybackFragment(fragment);
    }

    //加载报警信息
    private void loadAlarms(String deviceId, String startTime, String endTime, int fileType) {
        // Each call builds a fresh query, and a response replaces alarmList instead of appending
        // to it.
        AlarmQuery query = new AlarmQuery(deviceId, startTime, endTime, fileType);

        Logger.info("getAlarmInfo");
        AlarmService.getInstance().queryAlarms(query, new LoadingDialog() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                canLoadMore = true;
                Logger.info("data != null " + (data != null));
                if (data != null) {
                    List<AlarmMessage> alarmInfos = (List<AlarmMessage>) data;
                    alarmList.clear();
                    // The field now refers to the returned list, so later deletes, clicks and
                    // delete-all work on that list.
                    alarmList = alarmInfos;
                    Logger.info("data.size= " + alarmList.size());
                    alarmAdapter.setData(alarmList);
                    alarmAdapter.notifyDataSetChanged();
                    loading = false;
                    Logger.error("onSuccess");
                }
            }

            @Override
            public void onFinish() {
                // onFinish shows the no-data message and empties both alarmList and the adapter.
                // The toast is wrapped because getString throws when the fragment is not attached.
                super.onFinish();
                try {
                    showToast(getString(R.string.nodataerro));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alarmList.clear();
                alarmAdapter.clear();
                alarmAdapter.setData(alarmList);
                alarmAdapter.notifyDataSetChanged();
                loading = false;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onTimeout(Object data) {
                // On timeout, any partial data it carries is shown and canLoadMore is cleared.
                super.onTimeout(data);
                Logger.error("onHalfLoad");
                canLoadMore = false;
                Logger.debug("onHalfLoad current = " + System.currentTimeMillis());
                if (data != null) {
                    alarmList.clear();
                    alarmList = (List<AlarmMessage>) data;
                    alarmAdapter.setData(alarmList);
                    alarmAdapter.notifyDataSetChanged();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onCancel(Object data) {
                // onCancel shows any data it carries and always clears the loading flag.
                super.onCancel(data);
                Logger.error("onLittleData");
                Logger.debug("onLittleData current = " + System.currentTimeMillis());
                if (data != null) {
                    alarmList.clear();
                    alarmList = (List<AlarmMessage>) data;
                    alarmAdapter.setData(alarmList);
                    alarmAdapter.notifyDataSetChanged();
                }
                loading = false;
            }
        }, getActivity().getApplicationContext(), false);
    }

    /**
     * 显示类型选择对话框
     *
     * @param value：用户所选的选择的某一项的值
     */
    public void showTypeDialog(String value, AlarmMessage alarm) {
        LinearLayout linearLayout = (LinearLayout) getInflater().inflate(
                R.layout.alarminfo_select_type_dialog, null);
        setupTypeDialog(linearLayout, alarm, value);
        typeDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        typeDialog.setContentView(linearLayout);
        Window window = typeDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Integer arithmetic: on a 1920 by 1080 screen the dialog is 960 wide and 360 high.
        layoutParams.width = AppState.screenWidth * 2 / 4;
        layoutParams.height = AppState.screenHeight / 3;
        window.setAttributes(layoutParams);
        typeDialog.show();
    }

    public void setupTypeDialog(View view, AlarmMessage alm, String alarmtime) {
        //设置标题
        TextView title = (TextView) view.findViewById(R.id.tv_dialog_alarm_title);
        title.setText(getString(R.string.alarmmanager_menu));

        TextView tv_dialog_alarmtext = (TextView) view.findViewById(R.id.tv_dialog_alarmInfo);
        //实时浏览
        TextView tvPreview = (TextView) view.findViewById(R.id.tv_dialog_alarm_previewFrg);
        //回放播放
        TextView tvPlayback = (TextView) view.findViewById(R.id.tv_dialog_alarm_playBackFrg);
        //取消按钮
        TextView cancel = (TextView) view.findViewById(R.id.tv_dialog_alarm_cancel);

        // The header is the device name followed by the value in brackets, for example Cam1
        // [12:00:00].
        tv_dialog_alarmtext.setText(alm.getDev_name() + " [" + alarmtime + "]");
        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //实时浏览，取消类型选择框，打开预览界面
                typeDialog.dismiss();
                // The dialog is dismissed first, so it is gone before the preview screen is
                // requested.
                openPreview(alm);
            }
        });
        tvPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回放播放，取消类型选择框，打开回放界面
                typeDialog.dismiss();
                openPlayback(alm);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeDialog.dismiss();
            }
        });
    }

    //获取报警设备
    public Device getDeviceForAlarm(AlarmMessage selectedAlarm) {
        // This Device only carries the id and name; the object returned is the one held in
        // devicesByAddress.
        Device device = new Device();
        String devName = selectedAlarm.getDev_name();
        String devUid = findDeviceId(devName);
        device.setDeviceId(devUid);
        // Returns null when the id is not a key in devicesByAddress; the callers then open nothing.
        if (!AndroidApplication.devicesByAddress.containsKey(devUid))
            return null;
        device.setDevicename(devName);
        Device dev = AndroidApplication.devicesByAddress.get(devUid);
        // The same one-time recording as a plain item click, so opening an alarm from the dialog
        // also records its id.
        if (ActivityCleanup.getInstance(getActivity()).find(selectedAlarm.getAlarm_id()) == null) {
            ActivityCleanup.getInstance(getActivity()).record(selectedAlarm.getAlarm_id());
            alarmAdapter.notifyDataSetChanged();
        }
        return dev;
    }

    @Override
    public void onSelect(String value, Object item) {
        // item must be an AlarmMessage or this cast throws.
        AlarmMessage alm = (AlarmMessage) item;
        // value is passed through to the dialog header as the text shown in brackets.
        showTypeDialog(value, alm);
    }
}
