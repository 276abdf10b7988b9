/*
 * Shows every device and its channels in an expandable list for picking channels to preview or
 * play back, with the user's collected channels also gathered into folder groups placed ahead of
 * the device groups. loadData builds the groups from DeviceCache.devices, each device's child
 * channels from DeviceManager and the user's stored collection from ActivityCleanup.
 * refreshAdapter then binds them to the list and adds a long-press handler that offers to remove
 * collected entries. Selection lives in selectedDevices, changed through the DeviceSelectCallback
 * methods and capped by maxSelect. onCreateView must run initArguments, initButtons and
 * initRefresh in that order, because each needs fields the earlier one sets.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.DeviceExpandableAdapter;
import app.common.AppState;
import app.common.ChoiceMode;
import app.db.ActivityCleanup;
import app.exception.DataException;
import lib.core.app.listener.DeviceSelectCallback;
import app.listener.callback.LoadingDialog;
import app.model.ChannelItem;
import app.model.Device;
import app.model.DeviceGroup;
import app.core.main.model.FolderInfo;
import app.model.LoginParams;

import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.XRefreshView.XRefreshView;
import com.spcprocloudhd.eyehd.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CollectChannelListFragment extends BaseFrg implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupClickListener, DeviceSelectCallback {
    private View rootView;
    private XRefreshView refreshView;
    /**
     * When true, the action button is hidden and onDeviceSelected caps the selection at 4 instead
     * of 64.
     */
    private boolean isCompactMode;
    /**
     * Time of the last limit toast in milliseconds; showLimitToast uses it to show at most one
     * toast per second.
     */
    private long lastToastTime;
    /**
     * Passed as it stands, together with currentDevice, to DeviceManager.getChildDevices for every
     * device in loadData.
     */
    private LoginParams listParams = null;
    public ExpandableListView deviceListView;
    private DeviceExpandableAdapter treeAdapter;
    private Device currentDevice = null;
    private List<FolderInfo> folderList;
    /**
     * Points at DeviceCache.devices itself, so it always reflects that cache's current list.
     */
    private List<Device> devices = null;
    /**
     * The current user's collected channel entries; each carries a parent device id and a folder
     * name, which loadData uses to place the channel in a folder group.
     */
    private List<Device> ownedDevices = null;
    /**
     * After loadData, the folder groups come first, then one group per device, in the order of
     * DeviceCache.devices.
     */
    private List<DeviceGroup> groups = new ArrayList<DeviceGroup>();
    private List<Device> selectedDevices = new ArrayList<Device>();
    private LoadDeviceReceiver deviceReceiver;
    private boolean receiverRegistered = false;
    /**
     * One group per folder that holds at least one of the user's devices; its order matches
     * folderNames in loadData and the first rows of the list.
     */
    private List<DeviceGroup> folderGroups = new ArrayList();
    /**
     * Recomputed on each onDeviceSelected call, so the value set here matters only for a toast
     * shown before the first selection.
     */
    private int maxSelect = 64;

    private ChoiceMode choiceMode;


    private Button previewButton;
    private Button singlePreviewButton;
    private Button singlePlaybackButton;
    private Button playbackButton;

    /**
     * Defaults to MULTIPLE when there are no arguments; a SINGLE mode starts with an empty
     * selection.
     */
    private void initArguments() {
        choiceMode = ChoiceMode.MULTIPLE;
        Bundle args = getArguments();
        if (null != args) {
            choiceMode = (ChoiceMode) args.getSerializable("choiceMode");
            if (choiceMode == ChoiceMode.SINGLE) {
                selectedDevices.clear();
            }
        } else {
            choiceMode = ChoiceMode.MULTIPLE;
        }
    }

    /**
     * needAutoRefresh is cleared before it is acted on, so later initialisations build the list
     * from cached data instead of starting another automatic refresh.
     */
    private void initRefresh() {
        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                requestRefresh();
            }
        });
        if (AppState.needAutoRefresh) {
            AppState.needAutoRefresh = false;
            // 自动刷新
            refreshView.setAutoRefresh(true);
        } else {
            // Needs deviceListView and treeAdapter, which initButtons has already created.
            refreshAdapter();
        }
    }

    /**
     * All four buttons use the same view id, and the field that receives it depends on the choice
     * mode and AppState.playbackMode. In compact mode it is hidden. In single mode it becomes a
     * BACK button that swaps in a fresh fragment.
     */
    private void initButtons() {
        if (choiceMode == ChoiceMode.SINGLE) {
            if (isCompactMode) {
                if (AppState.playbackMode) {
                    singlePlaybackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    singlePlaybackButton.setVisibility(View.GONE);
                } else {
                    singlePreviewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    singlePreviewButton.setVisibility(View.GONE);
                }
            } else {
                if (AppState.playbackMode) {
                    singlePlaybackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams lpPlayback = (RelativeLayout.LayoutParams) singlePlaybackButton.getLayoutParams();
                    // Integer division: a 1200 px screen gives 60 px here and 57 px (1200 / 21) in
                    // the other branches.
                    lpPlayback.height = AppState.screenHeight / 20;
                    singlePlaybackButton.setLayoutParams(lpPlayback);
                    singlePlaybackButton.setText(R.string.BACK);
                    singlePlaybackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // The new fragment has no arguments, so initArguments gives it
                            // MULTIPLE mode.
                            transaction.replace(R.id.ll_dev_list_fragment_playback, new CollectChannelListFragment());
                            transaction.commit();
                        }
                    });
                } else {
                    singlePreviewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) singlePreviewButton.getLayoutParams();
                    lpPreview.height = AppState.screenHeight / 21;
                    singlePreviewButton.setLayoutParams(lpPreview);
                    singlePreviewButton.setText(R.string.BACK);
                    singlePreviewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.ll_dev_list_fragment, new CollectChannelListFragment());
                            transaction.commit();
                        }
                    });
                }

            }
        } else {
            if (isCompactMode) {
                if (AppState.playbackMode) {
                    playbackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    playbackButton.setVisibility(View.GONE);
                } else {
                    previewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    previewButton.setVisibility(View.GONE);
                }
            } else {
                if (AppState.playbackMode) {
                    playbackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams lpPlayback = (RelativeLayout.LayoutParams) playbackButton.getLayoutParams();
                    lpPlayback.height = AppState.screenHeight / 21;
                    playbackButton.setLayoutParams(lpPlayback);
                    playbackButton.setText(R.string.bt_playback);
                    playbackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A second tap within 1000 ms is ignored. The search window and
                            // channel type are read from static fields of PlaybackDevFrag.
                            if (ClickUtils.isFastDoubleClick(1000)) return;
                            PlaybackFragment.instance.applySearchResult(PlaybackDevFrag.startTimeView.getText().toString(),
                                    PlaybackDevFrag.endTimeView.getText().toString(),
                                    PlaybackDevFrag.channelType, selectedDevices);
                        }
                    });
                } else {
                    previewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) previewButton.getLayoutParams();
                    lpPreview.height = AppState.screenHeight / 21;
                    previewButton.setLayoutParams(lpPreview);
                    previewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreviewFragment.instance.playDevices(selectedDevices);
                        }
                    });
                }
            }
        }
        deviceListView = (ExpandableListView) rootView.findViewById(R.id.device_list);
        // Created with the current choice mode; it is bound to the list only in refreshAdapter.
        treeAdapter = new DeviceExpandableAdapter(getActivity(), 20, choiceMode);
        deviceListView.setOnChildClickListener(this);
        deviceListView.setOnGroupClickListener(this);
        deviceListView.setOnGroupCollapseListener(this);
        deviceListView.setOnGroupExpandListener(this);
    }

    public void returnResult(int resultCode) {
        final Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedDevices", (Serializable) selectedDevices);
        intent.putExtras(bundle);
        Logger.info("selectedDevices.size=" + selectedDevices.size());
    }

    /**
     * Calls within 1000 ms of the last shown toast are dropped. With lastToastTime at 5000, a call
     * at 5800 is skipped and one at 6001 is shown.
     */
    public void showLimitToast() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastToastTime <= 1000) return;
        lastToastTime = currentTime;

        String msg = getString(R.string.max_16);
        // The resource string is used as a format pattern and filled with the current cap, 4 or
        // 64.
        showToast(formatString(msg, maxSelect));
    }

    /**
     * 重新加载数据并刷新 Adapter
     */
    public void refreshAdapter() {
        Logger.info("applyDataChange");
        // Runs before setAdapter, so the adapter already holds the rebuilt groups when it is
        // bound.
        loadData();
        deviceListView.setAdapter(treeAdapter);
        Logger.info("getTreeNode.size=" + treeAdapter.getGroups().size());
        // Acts only on rows among the first folderGroups.size() positions, which are the folder
        // groups because loadData puts them at index 0. A group row asks to remove the whole
        // folder named by its label, and a child row asks to remove that one channel.
        deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int type = ExpandableListView.getPackedPositionType(id);
                int group;
                int child;
                if ((type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                        || (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)) {
                    ExpandableListView listView = (ExpandableListView) parent;
                    // The listener gets a flat row position; converting it gives the group and
                    // child indexes, with child below 0 for a group header.
                    long pos = listView.getExpandableListPosition(position);
                    group = ExpandableListView.getPackedPositionGroup(pos);
                    child = ExpandableListView.getPackedPositionChild(pos);

                    if (treeAdapter.hasCollectedChannels()) {
                        if ((group >= 0) && (group < folderGroups.size())) {
                            if (child < 0) {
                                TextView textView = (TextView) view.findViewById(R.id.tv_item_device);
                                showCancelDialog(0, textView.getText().toString(), null);
                            } else {
                                Device device = treeAdapter.getChild(group, child).getDevice();
                                // With no owned list, nothing is shown, but the press is still
                                // consumed.
                                if (ownedDevices != null) {
                                    if (ownedDevices.indexOf(device) > -1) {
                                        // Tags the device with the folder of the row that was
                                        // pressed before it is handed to the removal dialog.
                                        device.setFolderName(folderGroups.get(group).getName());
                                    }
                                    showCancelDialog(1, null, device);
                                }
                            }
                            return true;
                        }
                    }
                }
                // Unhandled presses return false, so the list's default long-click handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * 重新刷新设备、加载所有设备信息
     */
    public void loadData() {
        // Rebuilds groups, folderGroups and the adapter's data from the current caches and
        // database; selectedDevices is kept and re-applied as check marks.
        folderList = ActivityCleanup.getInstance(getActivity()).getFolders();
        devices = DeviceCache.devices;
        Logger.info("changeData devicelist.size=" + devices.size());
        // Device groups are rebuilt from scratch; folderGroups is cleared further down, before
        // folders are read.
        groups.clear();

        String userName = AppSettings.getInstance(getActivity()).getUsername();
        ownedDevices = ActivityCleanup.getInstance(getActivity()).getDevicesByUser(userName);
        ArrayList<ChannelItem> collectedChannels = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            Device parent = devices.get(i);
            DeviceGroup group = new DeviceGroup(parent, parent.getDevicename());
            try {
                // A null child list leaves the group empty. A DataException keeps any channels
                // added before it, and the group is still added below.
                List<Device> child = DeviceManager.getInstance().getChildDevices(parent, listParams, currentDevice, new LoadingDialog());
                if (child == null) {
                    Logger.info(devices.get(i).getDevicename() + " ChildList=null");
                } else {
                    Logger.info(devices.get(i).getDevicename() + " ChildList.size=" + child.size());
                    for (int j = 0; j < child.size(); j++) {
                        Device dev = child.get(j);
                        ChannelItem channelItem = new ChannelItem(dev);
                        channelItem.setListener(this);
                        // A channel counts as collected only if an owned entry with the same name
                        // has a parent, found by address, whose name matches this device. The
                        // break keeps each channel item from being added to collectedChannels more
                        // than once.
                        if (ownedDevices.contains(dev)) {
                            for (int k = 0; k < ownedDevices.size(); k++) {
                                if (ownedDevices.get(k).getDevicename().equals(dev.getDevicename())) {
                                    Device ownedParent = AndroidApplication.devicesByAddress.get(ownedDevices.get(k).getParentDevId());
                                    if (ownedParent != null && ownedParent.getDevicename().equals(devices.get(i)
                                            .getDevicename())) {
                                        collectedChannels.add(channelItem);
                                        break;
                                    }
                                }
                            }
                        }
                        // Re-checks channels that stayed selected across a rebuild and counts them
                        // on their device group.
                        if (selectedDevices.contains(dev)) {
                            channelItem.setChecked(true, false);
                            group.incrementChecked();
                        }
                        // The same ChannelItem object may later be added to a folder group, where
                        // setGroup replaces this group.
                        channelItem.setGroup(group);
                        group.addChannel(channelItem);
                    }
                }
            } catch (DataException e) {
                e.printStackTrace();
            }
            groups.add(group);
        }

        folderGroups.clear();
        List<String> folderNames = new ArrayList<String>();
        // A folder with no devices for the user gets no group. folderNames grows in step with
        // folderGroups, so an index found in folderNames picks the matching group.
        for (int i = 0; i < folderList.size(); i++) {
            FolderInfo folderInfo = folderList.get(i);
            String name = folderInfo.getName();
            String user = AppSettings.getInstance(getActivity()).getUsername();
            List<Device> folderDevices = ActivityCleanup.getInstance(getActivity()).getFolderDevices(user, name);
            if (!folderDevices.isEmpty()) {
                DeviceGroup folderGroup = new DeviceGroup(null, name);
                folderGroups.add(folderGroup);
                folderNames.add(folderInfo.getName());
            }
        }

        // With no owned entries, folder groups are not added to groups, but they are still passed
        // to the adapter.
        if (ownedDevices.size() > 0) {
            // A channel matching several owned entries whose names are found in folderNames is
            // added to each of those folder groups, and its group field ends as the last one; an
            // entry whose folder is not in folderNames, or whose parent device is gone from the
            // address cache, adds it nowhere.
            for (ChannelItem collectedChannel : collectedChannels) {
                for (Device ownedDevice : ownedDevices) {
                    if (collectedChannel.getDevice().equals(ownedDevice)) {
                        Device parent = AndroidApplication.devicesByAddress.get(collectedChannel.getDevice().getParentDevId());
                        Device ownedParent = AndroidApplication.devicesByAddress.get(ownedDevice.getParentDevId());
                        if (ownedParent != null && parent.getDevicename().equals(ownedParent.getDevicename())) {
                            String folder = ownedDevice.getFolderName();
                            int folderIndex = folderNames.indexOf(folder);
                            if (folderIndex >= 0) {
                                DeviceGroup childGroup = folderGroups.get(folderIndex);
                                collectedChannel.setGroup(childGroup);
                                if (collectedChannel.isChecked()) {
                                    childGroup.incrementChecked();
                                }
                                childGroup.addChannel(collectedChannel);
                            }
                        }
                    }
                }
            }
            // Puts folders first: with 2 folders and 3 devices, positions 0 and 1 are folders and
            // 2 to 4 are devices, which the long-press range check relies on.
            groups.addAll(0, folderGroups);
            treeAdapter.setCollectedChannels(collectedChannels, folderGroups);
        } else {
            treeAdapter.setCollectedChannels(collectedChannels, folderGroups);
        }
        // Set after setCollectedChannels, once both the folder and the device groups are final.
        treeAdapter.setGroups(groups);
    }

    /**
     * Fetches the device list again; on success the list is rebuilt, and the refresh indicator is
     * stopped whether or not the fetch succeeds.
     */
    public void requestRefresh() {
        DeviceManager.getInstance().fetchDeviceList(getActivity(), true, new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                refreshView.stopRefresh();
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                refreshAdapter();
                refreshView.stopRefresh();
            }
        });
    }


    /**
     * In single mode the tapped channel is toggled and the whole selectedDevices list is sent at
     * once to the playback or preview fragment. In multiple mode the adapter toggles the child
     * (note the child-then-group argument order). Returning false leaves the click unconsumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // 判断是否单通道
        if (choiceMode == ChoiceMode.SINGLE) {
            ChannelItem channelItem = treeAdapter.getChild(groupPosition, childPosition);
            channelItem.toggleChecked();
            if (AppState.playbackMode) {
                // 回放
                PlaybackFragment.instance.applyDeviceList(PlaybackDevFrag.startTimeView.getText().toString(),
                        PlaybackDevFrag.endTimeView.getText().toString(),
                        PlaybackDevFrag.channelType, selectedDevices);
            } else {
                PreviewFragment.instance.addDevice(selectedDevices);
            }
        } else {
            treeAdapter.toggleChild(childPosition, groupPosition);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_list_device, null);
        initArguments();
        initButtons();
        initRefresh();
        deviceReceiver = new LoadDeviceReceiver();
        deviceReceiver.fragment = this;
        // Rebuilds the list whenever LoadDeviceService broadcasts that devices have loaded; the
        // flag lets onDestroy unregister only once.
        getActivity().registerReceiver(deviceReceiver, new IntentFilter(LoadDeviceService.ACTION_DEVICES_LOADED));
        receiverRegistered = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(deviceReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.i("onGroupCollapse", "onGroupCollapse");
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapses every other group so at most one stays open, and logs how many milliseconds
        // that took.
        long first = System.currentTimeMillis();
        for (int i = 0, count = treeAdapter.getGroupCount(); i < count; i++) {
            if (groupPosition != i) {// 关闭已展开的group
                deviceListView.collapseGroup(i);
            }
        }
        Log.i("onGroupExpand", "onGroupExpand:     " + (System.currentTimeMillis() - first));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void toPreview(View view) {
        // Only a view with id to_preview_devlist reaches returnResult.
        if (view.getId() == R.id.to_preview_devlist) {
            returnResult(200);
        }
    }

    /**
     * type 0 removes every entry under the folder name, and type 1 removes the given device. Any
     * other type only reloads. After confirming, the data is rebuilt in place and the bound
     * adapter is notified, without binding it again.
     */
    public void showCancelDialog(final int type, final String name, final Device device) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(getString(R.string.is_cancel_all_collect))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 0：取消整个分组，1：取消单个通道
                        switch (type) {
                            case 0:
                                ActivityCleanup.getInstance(getActivity()).removeDeviceByName(name);
                                break;
                            case 1:
                                ActivityCleanup.getInstance(getActivity()).removeDevice(device);
                                break;
                        }
                        loadData();
                        treeAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                }).create();
        // Must be requested before show for the dialog to appear without a title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * With the cap at 64, a 65th selection is refused, a rate-limited toast is shown, and false is
     * returned; otherwise the device is appended and true is returned.
     */
    @Override
    public boolean onDeviceSelected(Device device) {
        if (isCompactMode) {
            maxSelect = 4;
        } else {
            maxSelect = 64;
        }

        if (selectedDevices.size() >= maxSelect) {
            showLimitToast();
            return false;
        } else {
            selectedDevices.add(device);
            return true;
        }
    }

    @Override
    public void onDeviceDeselected(Device device) {
        // List.remove(Object) drops only the first entry equal to the device.
        selectedDevices.remove(device);
    }

    /**
     * fragment must be set before any broadcast arrives, as onCreateView does right after creating
     * the receiver.
     */
    public class LoadDeviceReceiver extends BroadcastReceiver {
        CollectChannelListFragment fragment = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BroadcastReceiver onReceive");
            fragment.refreshAdapter();
        }
    }

    public String formatString(String format, Object... args) {
        // Uses String.format with the default locale.
        return String.format(format, args);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
