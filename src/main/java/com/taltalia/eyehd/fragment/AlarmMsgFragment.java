/*
 * Shows the alarm-message list, loads it through AlarmService, and lets the user delete alarms or
 * open live preview or playback for one of them. loadAlarms builds an AlarmQuery, and each
 * LoadingDialog callback swaps the returned list into both alarmList and the static
 * AlarmFragment.alarmMessages before calling stopRefresh to end the pull-refresh state. A tap on a
 * row goes through the adapter's onSelect to showSelectDialog; its buttons call openPreview
 * directly or openPlayback after a confirmation from PlaybackClickListener and PlaybackTask. Both
 * open paths resolve the alarm's device name to a registered Device through findDeviceIdByName and
 * toDeviceInfo, then hand it to MainActivity through AppState fields.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.AlarmMsgAdapter;
import app.common.AppState;
import app.model.AlarmMessage;
import app.model.AlarmMode;
import app.model.AlarmQuery;
import app.model.Device;
import app.exception.DataException;
import app.listener.SelectCallback;
import app.db.ActivityCleanup;

import app.listener.callback.LoadingDialog;

import com.Player.Source.Date_Time;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AlarmService;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.XRefreshView.XRefreshView;
import com.taltalia.eyehd.widget.XRefreshView.listener.OnBottomLoadListener;
import com.taltalia.eyehd.widget.XRefreshView.listener.OnTopRefreshListener;
import com.taltalia.eyehd.widget.stickyListHeaders.StickyListHeadersListView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmMsgFragment extends BaseFrg implements View.OnClickListener, SelectCallback, MainActivity.OnContentShowCompletedListener {
    private View rootView;
    private XRefreshView refreshView;
    private MainActivity mainActivity;
    private StickyListHeadersListView alarmListView;
    /**
     * Created in initViews with alarmList and alarmMode, so onCreateView must set alarmMode before
     * calling initViews.
     */
    private AlarmMsgAdapter alarmAdapter;
    public Date_Time dateTime;

    /**
     * After any completed load this field and AlarmFragment.alarmMessages point at the same list
     * object, so a clear() on either one empties both.
     */
    private List<AlarmMessage> alarmList = new ArrayList<AlarmMessage>();
    public AlarmMode alarmMode;
    /**
     * Package-visible because PlaybackClickListener dismisses it; it is assigned in
     * showSelectDialog before the dialog is shown.
     */
    Dialog selectDialog;

    /**
     * Reset to false at the start of every loadAlarms call, set to true only by onSuccess, and set
     * back to false by onTimeout; the bottom-load gesture is allowed only while it is false.
     */
    private boolean hasMore = false;
    /**
     * Holds totalItemCount from the last onScroll, so the bottom check
     * compares the last visible position with the final index.
     */
    private int totalItemCount;
    /**
     * Compared against the incoming request code in onActivityResult; results with any other code
     * are ignored.
     */
    private int requestCode = 0xCA;
    /**
     * Set by onActivityResult before a filtered query, and consumed by stopRefresh.
     */
    private boolean skipNextRefresh = false;
    /**
     * Resolved lazily from getParentFragment on the first click, so it stays null until onClick
     * runs.
     */
    private AlarmFragment parentAlarmFragment;
    /**
     * Keyed by position in the batch, not by list index; a long press stores its single alarm
     * under key 0 and passes the map to deleteAlarms.
     */
    private SparseArray<AlarmMessage> selectedAlarms = new SparseArray<AlarmMessage>();

    public AlarmMsgFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm_msg, null);
        mainActivity = (MainActivity) getActivity();
        setupTitleBar(rootView, getString(R.string.alarm_msg), 14);

        // Must come before initViews, because the adapter is built from this field.
        alarmMode = AlarmMode.Normal;

        initViews();
        resetDateTime();

        // Registered after the views exist, so the listener never sees a half-built fragment.
        mainActivity.setOnContentShowCompletedListener(this);

        return rootView;
    }

    private void initViews () {
        refreshView = (XRefreshView) rootView.findViewById(R.id.out_refreshview);

        // This listener is replaced further down in initViews by the delete-all confirmation, so
        // the fragment's onClick never receives this icon's clicks.
        deleteAllIcon.setOnClickListener(this);

        alarmListView = (StickyListHeadersListView) rootView.findViewById(R.id.lv_alarm);
        secondaryIcon = (ImageView) rootView.findViewById(R.id.iv_search);
        secondaryIcon.setVisibility(View.VISIBLE);
        secondaryIcon.setOnClickListener(this);

        alarmAdapter = new AlarmMsgAdapter(getActivity(), alarmList, alarmMode);
        alarmAdapter.setOnItemSelectorListener(this);
        alarmListView.setAdapter(alarmAdapter);
        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Cleared first so that only the pressed alarm is deleted, whatever a previous
                // press left in the map.
                selectedAlarms.clear();
                selectedAlarms.put(0, alarmList.get(position));
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedAlarms();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = new Device();

                AlarmMessage alarm = alarmAdapter.getItem(position);
                String dev_name = alarm.getDev_name();
                // Returns null when no child device carries this name; the containsKey check below
                // then stops the click.
                String id_dev = findDeviceIdByName(dev_name);
                device.setDeviceId(id_dev);
                if (!AndroidApplication.devicesByAddress.containsKey(id_dev)) {
                    return;
                }

                device.setDevicename(dev_name);
                Device deviceInfo = AndroidApplication.devicesByAddress.get(id_dev);
                // The alarm id is recorded only once; the adapter is redrawn so the row reflects
                // the new record.
                if (ActivityCleanup.getInstance(getActivity()).find(alarm.getAlarm_id()) == null) {
                    ActivityCleanup.getInstance(getActivity()).record(alarm.getAlarm_id());
                    alarmAdapter.notifyDataSetChanged();
                }
            }
        });

        // Load-more by pulling up is disabled; onLoadMore below only ends the loading state.
        refreshView.setPullLoadEnable(false);
        refreshView.setLastRefreshTime(AppState.lastRefreshTime);

        // The flag is cleared before the refresh starts, so a recreated view shows the cached
        // AlarmFragment.alarmMessages instead of querying again.
        if (AppState.needAutoRefresh) {
            // Cleared before setAutoRefresh so that later view recreations take the cached branch.
            AppState.needAutoRefresh = false;
            refreshView.setAutoRefresh(true);
        } else {
            alarmList = AlarmFragment.alarmMessages;
            alarmAdapter.setData(alarmList);
            alarmAdapter.notifyDataSetChanged();
        }

        refreshView.setOnTopRefreshTime(new OnTopRefreshListener() {
            @Override
            public boolean onTopRefresh() {
                // Allows pull-to-refresh only when the first row is visible, so a pull in mid-list
                // scrolls instead of reloading.
                return alarmListView.getFirstVisiblePosition() == 0;
            }
        });
        refreshView.setOnBottomLoadMoreTime(new OnBottomLoadListener() {
            @Override
            public boolean onBottomLoad() {
                // Compares against totalItemCount - 1 from the last onScroll. For example, 20
                // items give final index 19, so the gesture is accepted only when position 19 is
                // on screen and hasMore is false.
                return !hasMore && alarmListView.getLastVisiblePosition() == totalItemCount - 1;
            }
        });

        alarmListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                AlarmMsgFragment.this.totalItemCount = totalItemCount;
            }
        });

        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                // A pull-refresh always queries all devices: an empty device id, no time range and
                // mode 0.
                loadAlarms("", null, null, 0);
            }

            @Override
            public void onLoadMore() {
                // Nothing more is fetched; the loading indicator is closed after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshView.finishLoad();
                    }
                }, 2000);

            }
        });

        // Overrides the fragment-level listener set at the top of initViews.
        deleteAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete_all)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllAlarms();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            }
        });
    }

    private void deleteSelectedAlarms() {
        // The LoadingDialog gets the activity here, while the delete-all and query calls use the
        // no-argument constructor.
        AlarmService.getInstance().deleteAlarms(selectedAlarms, new LoadingDialog(getActivity()){
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // The adapter drops the entries still held in selectedAlarms, so the map must not
                // change between the request and this callback.
                alarmAdapter.removeSelected(selectedAlarms);
            }
        });
    }

    private void deleteAllAlarms() {
        AlarmService.getInstance().deleteAllAlarms(getActivity(), new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                // Shows the failure text whenever deleteAllAlarms reports onFinish; success
                // instead clears the adapter and shows the success text.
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

    private void resetDateTime () {
        dateTime = new Date_Time();
        // Zeroes only the time-of-day fields; the date fields keep whatever the Date_Time
        // constructor set.
        dateTime.hour = dateTime.minute = dateTime.second = 0;
    }

    @Override
    public void onClick(View v) {
        if(parentAlarmFragment == null)
            parentAlarmFragment = (AlarmFragment) getParentFragment();
        // Only the search icon is handled; it asks the parent AlarmFragment to show the channel
        // selector.
        if (v == secondaryIcon)
            parentAlarmFragment.showChannelSelector();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent is skipped, as is any request code other than this.requestCode.
        if (requestCode == this.requestCode && data != null) {
            // Set before loadAlarms so that stopRefresh can leave the refresh view untouched for
            // this filtered query.
            skipNextRefresh = true;
            // The int extra "fileType" becomes the query's alarm mode, with 0 when it is absent.
            int alarmMode = data.getIntExtra("fileType", 0);
            String startTimeStr = data.getStringExtra("startTime");
            String endTimeStr = data.getStringExtra("endTime");
            List<Device> deviceInfos = (List<Device>) data.getSerializableExtra("selectedDevices");
            // Only the first selected device is queried, so the list must hold at least one
            // Device.
            Device dev = deviceInfos.get(0);
            // Pull-refresh is turned off so that a pull does not replace the filtered result with
            // the unfiltered query.
            refreshView.setPullRefreshEnable(false);

            loadAlarms(dev.getDeviceId(), startTimeStr, endTimeStr, alarmMode);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing drive the fragment's own onPause and onResume, because a hidden
        // fragment gets no lifecycle callbacks from the system.
        if (hidden) {
            onPause();
        } else {
            // Each time the fragment is shown again, the full unfiltered list is reloaded.
            loadAlarms("", null, null, 0);
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled together with the view; resetDateTime in onCreateView builds a new one.
        dateTime = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //showSelectDialog 显示dialog
    public void showSelectDialog(final String alarmTime, AlarmMessage alarmInfo) {
        LinearLayout layout = (LinearLayout) getInflater().inflate(R.layout.alarminfo_select_type_dialog, null);
        // Filled before selectDialog is assigned; this works because the listeners read the field
        // only on click, after show().
        fillSelectDialog(layout, alarmInfo, alarmTime);

        selectDialog = new Dialog(getActivity(),R.style.CustomDialogTheme);
        selectDialog.setContentView(layout);
        Window window = selectDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        // Sizes the dialog to half the screen width and a third of the height, for example 1920 x
        // 1080 gives 960 x 360.
        params.width = (AppState.screenWidth * 2) / 4;
        params.height = AppState.screenHeight / 3;
        window.setAttributes(params);
        selectDialog.show();
    }

    //fillSelectDiaolg填充dialog
    public void fillSelectDialog(View view, final AlarmMessage alarmInfo, final String alarmTime) {
        ((TextView) view.findViewById(R.id.tv_dialog_alarm_title)).setText(getString(R.string.alarmmanager_menu));

        TextView tv_alarmInfo = (TextView) view.findViewById(R.id.tv_dialog_alarmInfo);
        TextView tv_previewFrg = (TextView) view.findViewById(R.id.tv_dialog_alarm_previewFrg);
        TextView tv_playBackFrg = (TextView) view.findViewById(R.id.tv_dialog_alarm_playBackFrg);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_alarm_cancel);

        // Shows the device name with the alarm time in brackets, for example "Cam1 [12:00:05]".
        tv_alarmInfo.setText(alarmInfo.getDev_name() + " [" + alarmTime +"]");

        tv_previewFrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the preview opens, so the dialog does not remain over the new
                // fragment.
                selectDialog.dismiss();
                openPreview(alarmInfo);

            }
        });

        // Playback goes through a confirmation first; PlaybackClickListener dismisses this dialog
        // itself.
        tv_playBackFrg.setOnClickListener(new PlaybackClickListener(this, alarmInfo));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog.dismiss();
            }

        });
    }

    @Override
    public void onSelect(String subject, Object object) {
        // The adapter passes the alarm's time text as subject and the AlarmMessage as object; both
        // reach the dialog.
        showSelectDialog(subject, (AlarmMessage) object);
    }

    /**
     * An empty deviceId with null times is the unfiltered query used by pull-refresh and
     * onHiddenChanged. onActivityResult passes a device id, a time range and a mode.
     */
    private void loadAlarms(String deviceId, String startTime, String endTime, int alarmMode) {
        this.hasMore = false;

        // The toast in onFinish is wrapped in try/catch because getString can throw once the
        // fragment is detached from its activity.
        AlarmQuery query = new AlarmQuery(deviceId, startTime, endTime, alarmMode);
        Logger.info("getAlarmInfo");

        AlarmService.getInstance().queryAlarms(query,
                new LoadingDialog() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        try {
                            showToast(getString(R.string.nodataerro));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Empties both the shared list and the adapter, then re-points
                        // alarmMessages at the emptied list.
                        alarmList.clear();
                        alarmAdapter.clear();
                        alarmAdapter.setData(alarmList);
                        alarmAdapter.notifyDataSetChanged();
                        AlarmFragment.alarmMessages.clear();
                        AlarmFragment.alarmMessages = alarmList;
                        // Cleared before stopRefresh, so this path always stops the refresh view.
                        skipNextRefresh = false;
                        stopRefresh();
                    }

                    @Override
                    public void onCancel(Object data) {
                        super.onCancel(data);
                        Logger.error("onLittleData");
                        Logger.debug("onLittleData current = " + System.currentTimeMillis());
                        // A null payload leaves the current list in place; only skipNextRefresh
                        // and the refresh view are reset.
                        if (data != null) {
                            alarmList.clear();
                            // Replaced by the callback's list; the clear above also empties
                            // alarmMessages when it is the same object.
                            alarmList = (List<AlarmMessage>) data;
                            alarmAdapter.setData(alarmList);
                            alarmAdapter.notifyDataSetChanged();
                            AlarmFragment.alarmMessages.clear();
                            AlarmFragment.alarmMessages = alarmList;
                        }
                        skipNextRefresh = false;
                        stopRefresh();
                    }

                    @Override
                    public void onTimeout(Object data) {
                        super.onTimeout(data);
                        Logger.error("onHalfLoad");
                        // Unlike the other callbacks, this one leaves skipNextRefresh alone, so
                        // stopRefresh consumes a flag set by onActivityResult and skips stopping
                        // the view.
                        hasMore = false;
                        Logger.debug("onHalfLoad current = " + System.currentTimeMillis());
                        if (data != null) {
                            alarmList.clear();
                            alarmList = (List<AlarmMessage>) data;
                            alarmAdapter.setData(alarmList);
                            alarmAdapter.notifyDataSetChanged();
                            AlarmFragment.alarmMessages.clear();
                            AlarmFragment.alarmMessages = alarmList;
                        }
                        stopRefresh();

                    }

                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        // Set before the null check, so even a null payload turns the bottom-load
                        // gesture off.
                        hasMore = true;

                        Logger.info( "data != null " + (data != null));
                        List<AlarmMessage> alarmList;
                        // With null data nothing is updated and stopRefresh is not called, so the
                        // refresh view keeps its state.
                        if (data != null) {
                            alarmList = (List<AlarmMessage>) data;
                            // Clears the old list, which can be the same object as alarmMessages,
                            // before the field is re-pointed at the new data.
                            AlarmMsgFragment.this.alarmList.clear();
                            AlarmMsgFragment.this.alarmList = alarmList;
                            Logger.info( "data.size= " + AlarmMsgFragment.this.alarmList.size());
                            AlarmFragment.alarmMessages.clear();
                            AlarmFragment.alarmMessages = AlarmMsgFragment.this.alarmList;
                            alarmAdapter.setData(AlarmMsgFragment.this.alarmList);
                            alarmAdapter.notifyDataSetChanged();

                            skipNextRefresh = false;

                            Logger.error("onSuccess");
                            stopRefresh();
                        }
                    }
                }, getActivity().getApplicationContext(), false );
    }

    public String findDeviceIdByName(String dev_name) {
        // Searches the children of each cached top-level device in order and returns the id of the
        // first child whose name matches exactly.
        for (Device unit : DeviceCache.devices) {
            try {
                // getChildDevices runs inside this loop for every cached unit until a match is
                // found.
                List<Device> devices = DeviceManager.getInstance().getChildDevices(unit, null, null, new LoadingDialog() );

                if (devices == null) {
                    continue;
                }

                for (Device device : devices) {
                    // dev_name is the receiver of equals, so it must be non-null once any child
                    // list is reached.
                    if (dev_name.equals(device.getDevicename())) {
                        return device.getDeviceId();
                    }
                }
            } catch (DataException e) {
                e.printStackTrace();
            }
        }

        // Null means no child matched, or the cache was empty.
        return null;
    }

    public void openPlayback(AlarmMessage alarmInfo) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        // toDeviceInfo returns null for an unknown device id; nothing opens then.
        ArrayList<Device> deviceInfoList = new ArrayList<Device>();
        // toDeviceInfo returns null for an unknown device id; nothing opens then.
        Device deviceInfo = toDeviceInfo(alarmInfo);
        if (deviceInfo == null) {
            return;
        }
        deviceInfoList.add(deviceInfo);
        PlaybackFragment playbackFragment = new PlaybackFragment();

        AppState.selectedDevices = deviceInfoList;
        // Only playback receives the alarm itself, in AppState.playbackAlarm; openPreview sets the
        // device list and origin flags alone.
        AppState.playbackAlarm = alarmInfo;
        AppState.fromDeviceList = false;
        AppState.fromAlarm = true;
        // The target fragment reads its device list and origin flags from AppState, so they are
        // set before this call.
        mainActivity.showPlaybackFragment(playbackFragment);
    }

    public void openPreview(AlarmMessage alarmInfo) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        ArrayList<Device> deviceInfoList = new ArrayList<Device>();
        // Besides resolving the device, this call records the alarm id as toDeviceInfo does.
        Device deviceInfo = toDeviceInfo(alarmInfo);
        if (deviceInfo == null) {
            return;
        }
        deviceInfoList.add(deviceInfo);
        PreviewFragment previewFrg = new PreviewFragment();

        AppState.selectedDevices = deviceInfoList;
        AppState.fromDeviceList = false;
        AppState.fromAlarm = true;
        mainActivity.showPreviewFragment(previewFrg);
    }

    /**
     * Returns the Device registered in devicesByAddress, not the local object built here, which
     * only holds the looked-up id and name. The lookup and recording steps match the item-click
     * handler in initViews.
     */
    public Device toDeviceInfo(AlarmMessage alarmInfo) {
        Device deviceInfo = new Device();
        String dev_name = alarmInfo.getDev_name();
        String id_dev = findDeviceIdByName(dev_name);
        deviceInfo.setDeviceId(id_dev);
        if (!AndroidApplication.devicesByAddress.containsKey(id_dev)) {
            return null;
        }

        deviceInfo.setDevicename(dev_name);
        Device registeredDevice = AndroidApplication.devicesByAddress.get(id_dev);
        // Records the alarm id on the first open only, then redraws the list.
        if (ActivityCleanup.getInstance(getActivity()).find(alarmInfo.getAlarm_id()) == null) {
            ActivityCleanup.getInstance(getActivity()).record(alarmInfo.getAlarm_id());
            alarmAdapter.notifyDataSetChanged();
        }
        return registeredDevice;
    }

    /**
     * Every loadAlarms callback except the null-data onSuccess case calls this.
     */
    public void stopRefresh() {
        Logger.error("stopRefresh ");
        // Within this class only onTimeout reaches this with the flag set, because the other
        // callbacks clear it before calling here.
        if (skipNextRefresh) {
            skipNextRefresh = false;

        } else {
            refreshView.stopRefresh();
            refreshView.updateRefreshTime();
            // Stores the time so that a recreated view shows it again through setLastRefreshTime
            // in initViews.
            AppState.lastRefreshTime = refreshView.getLastRefreshTime();
        }

        // Also ends an automatic refresh started by setAutoRefresh in initViews.
        if (refreshView.isAutoRefresh) {
            refreshView.finishLoad();
        }
    }
}
