/*
 * Shows the devices in DeviceCache as an expandable list, one group per device with its channels
 * as children, and lets the user check channels for preview or playback. The selection lives in
 * the static checkedDevices list. initData seeds it from PreviewFragment.devices or
 * PlaybackFragment.deviceMap, and each ChannelItem then changes it through onDeviceSelected and
 * onDeviceDeselected. onCreateView runs initData, initViews and initRefresh in that order, because
 * changeData reads checkedDevices and the adapter that initViews builds. A LoadDeviceService
 * broadcast, a pull to refresh or a confirmed uncollect dialog rebuilds the groups through
 * changeData, and the bottom button hands checkedDevices to PreviewFragment or PlaybackFragment.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the list's click, expand and collapse listener, and as the DeviceSelectCallback that
 * every ChannelItem built in changeData reports its check changes to.
 */
public class DeviceListFragment extends BaseFrg implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupClickListener, DeviceSelectCallback {

    private View rootView;
    private LoginParams loginParams = null;
    /**
     * Passed, together with loginParams, to DeviceManager.getChildDevices for each device in
     * changeData.
     */
    private Device filterDevice = null;
    private List<Device> deviceList = null;
    /**
     * The current user's collected devices, reloaded on every changeData; the long-press handler
     * checks membership here before clearing a channel's folder name.
     */
    private List<Device> collectedDevices = null;

    /**
     * One DeviceGroup per cached device, in DeviceCache order; changeData clears and refills the
     * same list instance and hands it to the adapter.
     */
    private List<DeviceGroup> groups = new ArrayList<DeviceGroup>();
    public ExpandableListView deviceListView;

    private LoadDeviceReceiver deviceReceiver;
    private DeviceExpandableAdapter deviceAdapter;
    /**
     * Lets onDestroy unregister only a receiver that onCreateView actually registered, and at most
     * once.
     */
    private boolean receiverRegistered = false;
    private ChoiceMode choiceMode;
    /**
     * Reset on each selection, to 4 in playback mode or 64 in preview mode, before the size check.
     */
    private int maxSelectCount = 64;
    /**
     * Static, so the preview and playback button handlers read the same list; every new instance
     * clears it in initData before seeding.
     */
    public static List<Device> checkedDevices = new ArrayList<>();
    /**
     * Keyed by channel id; in preview or playback mode it is replaced by the other fragment's map
     * rather than copied.
     */
    private ConcurrentHashMap<Integer, Device> devicesById;
    private Button previewListButton;
    private Button backPreviewButton;

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false leaves expand and collapse to ExpandableListView, which then calls
        // onGroupExpand or onGroupCollapse.
        return false;
    }

    public class LoadDeviceReceiver extends BroadcastReceiver {
        /**
         * Set right after construction in onCreateView; onReceive dereferences it without a check.
         */
        DeviceListFragment fragment;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BroadcastReceiver onReceive");
            // Each ACTION_DEVICES_LOADED broadcast rebuilds the groups from DeviceCache and
            // rebinds the adapter.
            fragment.applyDataChange();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_list_device, null);
        initData();
        initViews();
        initRefresh();
        deviceReceiver = new LoadDeviceReceiver();
        deviceReceiver.fragment = this;
        // Registered on the activity rather than the fragment, so onDestroy has to unregister it
        // through getActivity().
        getActivity().registerReceiver(deviceReceiver, new IntentFilter(LoadDeviceService.ACTION_DEVICES_LOADED));
        receiverRegistered = true;
		return rootView;
	}

    private void initData() {
        choiceMode = ChoiceMode.MULTIPLE;
        devicesById = new ConcurrentHashMap<>();
        // Cleared first so the list starts empty when AppState.clearSelection is set, and
        // otherwise holds only the other fragment's current selection.
        checkedDevices.clear();
        if (!AppState.clearSelection) {
            if(!AppState.playbackMode) {//预览
                devicesById = PreviewFragment.devices;
            } else {//录像
                devicesById = PlaybackFragment.deviceMap;
            }
            // Sorting the keys puts checkedDevices in ascending channel-id order; keys {7, 2, 5}
            // give the devices for 2, 5 and 7.
            Integer[] sortedIds = new Integer[devicesById.keySet().size()];
            devicesById.keySet().toArray(sortedIds);
            Arrays.sort(sortedIds);
            for (Integer channelId : sortedIds) {
                checkedDevices.add(devicesById.get(channelId));
            }
        }
        Bundle data = getArguments();
        if(data != null) {
            // In SINGLE mode the seeded selection is dropped, so a single-choice list opens with
            // nothing checked.
            choiceMode = (ChoiceMode) data.getSerializable("choiceMode");
            if(choiceMode == ChoiceMode.SINGLE) {
                checkedDevices.clear();
            }
        } else {
            choiceMode = ChoiceMode.MULTIPLE;
        }
    }

    private boolean isSingleLayout;
    private void initViews() {
        // The button with id to_preview_list_devlist is a Back button in SINGLE mode and a submit
        // button in MULTIPLE mode; its height is screenHeight/20 in playback and screenHeight/21
        // in preview, so a 1260 px screen gives 63 and 60 px.
        if(choiceMode == ChoiceMode.SINGLE) {
            if(isSingleLayout) {
                if(AppState.playbackMode) {
                    backPlaybackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    backPlaybackButton.setVisibility(View.GONE);
                } else {
                    backPreviewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    backPreviewButton.setVisibility(View.GONE);
                }
            } else {
                if(AppState.playbackMode) {
                    backPlaybackButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) backPlaybackButton.getLayoutParams();
                    param.height = AppState.screenHeight / 20;
                    backPlaybackButton.setLayoutParams(param);
                    backPlaybackButton.setText(R.string.BACK);
                    backPlaybackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // The new fragment is created without arguments, so its initData falls
                            // back to MULTIPLE mode.
                            transaction.replace(R.id.ll_dev_list_fragment_playback, new DeviceListFragment());
                            transaction.commit();
                        }
                    });
                } else {
                    backPreviewButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) backPreviewButton.getLayoutParams();
                    param.height = AppState.screenHeight / 21;
                    backPreviewButton.setLayoutParams(param);
                    backPreviewButton.setText(R.string.BACK);
                    backPreviewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
                            transaction.commit();
                        }
                    });
                }
            }
        } else {
            if(isSingleLayout) {
                if(AppState.playbackMode) {
                    playbackListButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    playbackListButton.setVisibility(View.GONE);
                } else {
                    previewListButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    previewListButton.setVisibility(View.GONE);
                }
            } else {
                if(AppState.playbackMode) {
                    playbackListButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) playbackListButton.getLayoutParams();
                    param.height = AppState.screenHeight / 20;
                    playbackListButton.setLayoutParams(param);
                    playbackListButton.setText(R.string.bt_playback);
                    playbackListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click that ClickUtils reports as a repeat within 1000 ms is
                            // ignored, so one search is not started twice.
                            if(!ClickUtils.isFastDoubleClick(1000L)) {
                                // The search window and channel type come from PlaybackDevFrag's
                                // static fields, read as text at click time.
                                PlaybackFragment.instance.applySearchResult(PlaybackDevFrag.startTimeView.getText().toString(), PlaybackDevFrag.endTimeView.getText().toString(), PlaybackDevFrag.channelType, checkedDevices);
                            }
                        }
                    });
                } else {
                    previewListButton = (Button) rootView.findViewById(R.id.to_preview_list_devlist);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) previewListButton.getLayoutParams();
                    param.height = AppState.screenHeight / 21;
                    previewListButton.setLayoutParams(param);
                    previewListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreviewFragment.instance.playDevices(checkedDevices);
                        }
                    });
                }
            }
        }
        deviceListView = (ExpandableListView) rootView.findViewById(R.id.device_list);
        // Built once here; each applyDataChange fills it again through changeData and rebinds it
        // to the list.
        deviceAdapter = new DeviceExpandableAdapter(getActivity(), 0, choiceMode);
        deviceListView.setOnChildClickListener(this);
        deviceListView.setOnGroupClickListener(this);
        deviceListView.setOnGroupCollapseListener(this);
        deviceListView.setOnGroupExpandListener(this);
    }

    private XRefreshView refreshView;
    private void initRefresh() {
        // Reset runs before the first load below, which reads collected devices from the same
        // ActivityCleanup instance.
        ActivityCleanup.getInstance(getActivity()).reset();
        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {

            @Override
            public void onRefresh() {
                requestDevices();
            }
        });

        // The flag is consumed once: the first fragment to see it starts a network refresh, and
        // later ones show the cached list at once.
        if (AppState.needAutoRefresh) {
            AppState.needAutoRefresh = false;
            refreshView.setAutoRefresh(true);
        } else {
            applyDataChange();
        }
    }

    /**
     * Packs checkedDevices into a Bundle under "selectedDevices", which the cast allows because an
     * ArrayList is Serializable, and logs the count.
     */
    public void sendSelectedDevices(int result) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedDevices", (Serializable) DeviceListFragment.checkedDevices);
        data.putExtras(bundle);
        Logger.info("selectedDevices.size=" + DeviceListFragment.checkedDevices.size());
    }
    private long lastToastTime;
    public void showMaxLimitToast() {
        long time = System.currentTimeMillis();
        // Shows at most one toast per second; the limit is formatted into R.string.max_16, for
        // example 4 in playback mode.
        if (time - lastToastTime > 1000) {
            lastToastTime = time;
            showToast(formatString(getString(R.string.max_16), maxSelectCount));
        }
    }

    public void applyDataChange() {
        Logger.info("applyDataChange");
        changeData();
        // setAdapter rebinds the whole list, which discards expanded state; the uncollect dialog
        // avoids this by calling notifyDataSetChanged instead.
        deviceListView.setAdapter(deviceAdapter);
        Logger.info("getTreeNode.size=" + deviceAdapter.getGroups().size());
        // Reinstalled on every rebuild so the handler always sees the current adapter and
        // collectedDevices.
        deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                int type = ExpandableListView.getPackedPositionType(id);
                int groupPosition;
                int childPosition;
                if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD
                        && type != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    return false;
                }
                ExpandableListView expandableListView = (ExpandableListView) parent;
                // Converts the flat row position into a packed group/child position; for a group
                // header row the child index comes back as -1.
                long packedPosition = expandableListView.getExpandableListPosition(position);
                groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                // A long press acts only when the adapter reports collected channels and the
                // group index is inside groups.
                if (deviceAdapter.hasCollectedChannels() && groupPosition >= 0 && groupPosition < groups.size()) {
                    // A negative child index means a group header: its displayed name is passed as
                    // the folder to remove by name (type 0); otherwise the single channel is
                    // removed (type 1).
                    if (childPosition < 0) {
                        TextView tvItemDev = (TextView) view.findViewById(R.id.tv_item_device);
                        showCancelCollectDialog(0, tvItemDev.getText().toString(), null);
                    } else {
                        Device channel = deviceAdapter.getChild(groupPosition, childPosition).getDevice();
                        if (collectedDevices != null) {
                            if (collectedDevices.indexOf(channel) > -1) {
                                // A collected device names no folder, so it leaves every folder.
                                channel.setFolderName(null);
                            }
                            showCancelCollectDialog(1, null, channel);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void changeData() {
        // When the cache is still null, groups and the adapter keep their previous contents.
        deviceList = DeviceCache.devices;
        if (deviceList == null) {
            return;
        }
        Logger.info("changeData devicelist.size=" + deviceList.size());
        groups.clear();

        // Collected devices are looked up for the username stored in AppSettings.
        collectedDevices = ActivityCleanup.getInstance(getActivity()).getDevicesByUser(AppSettings.getInstance(getActivity()).getUsername());
        ArrayList<ChannelItem> collectedChannels = new ArrayList<ChannelItem>();
        for (int i =0; i < deviceList.size(); i++) {
            //add device
            Device device = deviceList.get(i);
            //append to global device maplist
            DeviceManager.getInstance().addDevice(device);
            DeviceGroup channelGroup = new DeviceGroup(device, device.getDevicename());
            try {
                List<Device> channels = DeviceManager.getInstance().getChildDevices(device, loginParams, filterDevice, new LoadingDialog());
                // A null channel list skips the device entirely, so it gets no group; an empty
                // list still adds an empty group.
                if (channels == null) {
                    Logger.info(deviceList.get(i).getDevicename() + " ChildList=null");
                    continue;
                } else {
                    Logger.info(deviceList.get(i).getDevicename() + " ChildList.size=" + channels.size());
                }

                for (int j = 0; j < channels.size(); j++) {
                    ChannelItem channelItem = new ChannelItem(channels.get(j));
                    channelItem.setListener(this);
                    // Collected channels are gathered across every device into one list for the
                    // adapter.
                    if (collectedDevices.contains(channels.get(j))) {
                        collectedChannels.add(channelItem);
                    }
                    // A channel is checked again only when a checked device equals it and has the
                    // same name, and, if that device's parent id resolves in devicesByAddress,
                    // when the parent's name matches this device's; a checked "CH1" whose parent
                    // resolves to "B" stays unchecked under device "A".
                    if (checkedDevices.contains(channels.get(j))) {
                        for (int k = 0; k < checkedDevices.size(); k++) {
                            if (checkedDevices.get(k).getDevicename().equals(channels.get(j).getDevicename())) {
                                if (checkedDevices.get(k).getParentDevId() != null
                                        && AndroidApplication.devicesByAddress.get(checkedDevices.get(k).getParentDevId()) != null) {
                                    if (AndroidApplication.devicesByAddress.get(checkedDevices.get(k).getParentDevId())
                                            .getDevicename().equals(deviceList.get(i).getDevicename())) {
                                        channelItem.setChecked(true, false);
                                        channelGroup.incrementChecked();
                                    }
                                } else {
                                    channelItem.setChecked(true, false);
                                    channelGroup.incrementChecked();
                                }
                            }
                        }
                    }
                    channelItem.setGroup(channelGroup);
                    channelGroup.addChannel(channelItem);
                }
            } catch (DataException e) {
                e.printStackTrace();
            }
            groups.add(channelGroup);
        }
        deviceAdapter.setGroups(groups);
        // The adapter gets the collected channels along with the groups they belong to.
        deviceAdapter.setCollectedChannels(collectedChannels, groups);
    }

    public void requestDevices() {
        // onFinish and onSuccess both stop the refresh spinner, so it stops whether or not the
        // fetch succeeds; only success rebuilds the list.
        DeviceManager.getInstance().fetchDeviceList(getActivity(), true, new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                refreshView.stopRefresh();
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                refreshView.stopRefresh();
                applyDataChange();
            }

        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // In SINGLE mode the item toggles itself, which runs onDeviceSelected or
        // onDeviceDeselected, and a non-empty checkedDevices is sent at once to preview or
        // playback.
        if(this.choiceMode == ChoiceMode.SINGLE) {
            ChannelItem item = deviceAdapter.getChild(groupPosition, childPosition);
            item.toggleChecked();
            if(DeviceListFragment.checkedDevices.size() != 0) {
                if(!AppState.playbackMode) {
                    PreviewFragment.instance.addDevice(checkedDevices);
                } else {
                    PlaybackFragment.instance.applyDeviceList(PlaybackDevFrag.startTimeView.getText().toString(), PlaybackDevFrag.endTimeView.getText().toString(),PlaybackDevFrag.channelType, checkedDevices);
                }
            }
        } else {
            // The adapter takes the child index first, then the group index.
            deviceAdapter.toggleChild(childPosition, groupPosition);
        }
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.i("onGroupCollapse", "onGroupCollapse");
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        long startTime = System.currentTimeMillis();
        // Collapsing every other group keeps at most one group expanded; the time this takes is
        // logged.
        for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
            if (groupPosition != i) {
                deviceListView.collapseGroup(i);
            }
        }
        long endTime = System.currentTimeMillis();
        Log.i("onGroupExpand", "onGroupExpand:     " + (endTime - startTime));
    }

    private Button playbackListButton;
    private Button backPlaybackButton;


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(deviceReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void toPreview(View view) {
        // Only a view with id to_preview_devlist triggers sending the selection.
        if(view.getId() == R.id.to_preview_devlist){
            sendSelectedDevices(200);
        }
    }

    public void showCancelCollectDialog(final int type, final String folderName, final Device device) {
        String cancelCollection = getString(R.string.is_cancel_all_collect);
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setMessage(cancelCollection).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Type 0 removes a whole folder by name; type 1 removes one device.
                switch (type) {
                    case 0:
                        ActivityCleanup.getInstance(getActivity()).removeDeviceByName(folderName);
                        break;
                    case 1:
                        ActivityCleanup.getInstance(getActivity()).removeDevice(device);
                        break;
                }
                // The data is rebuilt and the adapter notified without calling setAdapter, so
                // groups that are expanded stay expanded. Values of type other than 0 or 1 remove
                // nothing but still rebuild.
                changeData();
                deviceAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // The no-title feature has to be requested before show() builds the dialog window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Called when device is checked in device list.
     */
    @Override
    public boolean onDeviceSelected(Device device) {
        // The limit is set on every call; in playback mode with 4 already checked, a fifth is
        // refused, the toast is shown and false is returned.
        if (AppState.playbackMode)
            maxSelectCount = 4;
        else
            maxSelectCount = 64;
        if (checkedDevices.size() < maxSelectCount) {
            checkedDevices.add(device);
        } else {
            showMaxLimitToast();
            return false;
        }
        return true;
    }

    /**
     * Called when device is unchecked in device list.
     */
    @Override
    public void onDeviceDeselected(Device device) {
        // Removes the first element that equals the device; nothing happens if it is absent.
        checkedDevices.remove(device);
    }

    public String formatString(String str, Object... params) {
        // Formats with String.format, so the arguments fill the placeholders of the resource
        // string in the default locale.
        return String.format(str, params);
    }
}
