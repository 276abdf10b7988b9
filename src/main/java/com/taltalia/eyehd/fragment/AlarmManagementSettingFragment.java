/*
 * Lists the devices as expandable groups of channels so that a channel can be picked for alarm
 * push settings. Groups are built from DeviceCache and DeviceManager in loadDeviceGroups and
 * handed to the list by applyDataChange. That method runs directly when no auto refresh is
 * pending, after a successful refresh, and whenever LoadDeviceService broadcasts
 * ACTION_DEVICES_LOADED. Tapping a channel opens AlarmDetailsSettingFragment in the parent's
 * R.id.alarm_content. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so the two calls must stay paired.
 */
package com.taltalia.eyehd.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import app.adapter.DeviceExpandableAdapter;
import app.common.AppState;
import app.common.ChoiceMode;
import app.db.ActivityCleanup;
import app.exception.DataException;
import app.model.ChannelItem;
import app.model.Device;
import app.model.DeviceGroup;
import app.core.main.model.FolderInfo;
import app.model.LoginParams;
import app.model.PlayNode;
import app.listener.callback.LoadingDialog;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.service.LoadDeviceService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.XRefreshView.XRefreshView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmManagementSettingFragment extends BaseFrg implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupClickListener {

	private View rootView;
	private List<FolderInfo> userFolders; // 保存用户的组
	private List<Device> devices = null;
	private ExpandableListView deviceListView;
	private LoginParams queryParam = null;
	private Device deviceFilter = null;
	private List<DeviceGroup> groupList = new ArrayList<DeviceGroup>();
	private List<DeviceGroup> userGroups = new ArrayList<DeviceGroup>(); // 用户数据
	private DeviceExpandableAdapter deviceAdapter;
	private XRefreshView refreshView;
	private LoadDeviceReceiver deviceReceiver;

	private void initRefreshView() {
		refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
		refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
			@Override
			public void onRefresh() {
				refreshDevices(true);
			}
		});

		// 需要自动刷新时由下拉刷新加载设备，否则直接显示现有数据
		if (AppState.needAutoRefresh) {
			// Clearing the flag means only the first list created after AlarmFragment raises it
			// refreshes automatically; later ones show the cached devices.
			AppState.needAutoRefresh = false;
			refreshView.setAutoRefresh(true);
		} else {
			applyDataChange();
		}
	}

	/**
	 * 初始化列表视图
	 */
	private void initListView() {
		setupTitleBar(rootView, getString(R.string.alarm_push), 5);
		deviceListView = (ExpandableListView) rootView
				.findViewById(R.id.device_list);
		// 初始化设备的适配器
		deviceAdapter = new DeviceExpandableAdapter(getActivity(), 20, ChoiceMode.SINGLE);

		deviceListView.setOnChildClickListener(this);
		deviceListView.setOnGroupClickListener(this);
		deviceListView.setOnGroupCollapseListener(this);
		deviceListView.setOnGroupExpandListener(this);
	}

	/**
	 * 刷新时调用此方法加载设备，成功后通过applyDataChange更新列表
	 * 
	 * @param needReload
	 *            是否重新加载设备
	 */
	public void refreshDevices(boolean needReload) {
		// 加载或重新加载设备
		DeviceManager.getInstance().fetchDeviceList(getActivity(), needReload,
				new LoadingDialog() {

					@Override
					public void onFinish() {
						super.onFinish();
						refreshView.stopRefresh();
					}

					@Override
					public void onSuccess(Object obj) {
						super.onSuccess(obj);
						applyDataChange();
						refreshView.stopRefresh();
					}
				});
	}

	/**
	 * 重新加载分组数据并设置适配器
	 */
	public void applyDataChange() {
		Logger.info("applyDataChange");
		// 加载设备分组列表
		loadDeviceGroups();

		// Setting the adapter again after setGroups makes the list take up the rebuilt groups.
		deviceListView.setAdapter(deviceAdapter);
	}

	/**
	 * 加载或重新加载设备分组数据
	 */
	public void loadDeviceGroups() {
		// groupList is cleared and rebuilt on each call, one group per cached device in cache
		// order.
		userFolders = ActivityCleanup.getInstance(getActivity()).getFolders();
		devices = DeviceCache.devices;
		groupList.clear();
		List<Device> channels = new ArrayList<Device>();
		int i;
		// Example: with devices A and B, where A yields two channels and B yields null, only A is
		// listed, holding both channels.
		for (i = 0; i < devices.size(); i++) {
			DeviceGroup deviceGroup = new DeviceGroup(devices.get(i), devices
					.get(i).getDevicename());
			// If getChildDevices throws DataException, the device is still listed, holding only the
			// channels added before the throw.
			try {
				int j;
				Device dev = devices.get(i);
				channels = DeviceManager.getInstance().getChildDevices(dev,
						queryParam, deviceFilter, new LoadingDialog());
				if (null == channels) {// 没有通道的设备不加入列表
					continue;
				}
				for (j = 0; j < channels.size(); j++) {
					Device channel = channels.get(j);
					ChannelItem childDevice = new ChannelItem(channel);
					childDevice.setGroup(deviceGroup);
					deviceGroup.addChannel(childDevice);
				}
			} catch (DataException e) {
				e.printStackTrace();
			}
			groupList.add(deviceGroup);
		}
		// userGroups and folderNames are refilled on each call with every folder that still holds
		// devices for the logged-in account.
		userGroups.clear();
		List<String> folderNames = new ArrayList<String>();
		// 获取用户组
		for (i = 0; i < userFolders.size(); i++) {
			FolderInfo folderInfo = userFolders.get(i);
			String folderName = folderInfo.getName();
			String account = AppSettings.getInstance(getActivity())
					.getUsername();
			// 得到用户组后进行判断是否存在设备，存在则添加
			if (!ActivityCleanup.getInstance(getActivity()).getFolderDevices(account,
					folderName).isEmpty()) {
				DeviceGroup userDeviceGroup = new DeviceGroup(null, folderName);
				userGroups.add(userDeviceGroup);
				folderNames.add(folderName);
			}
		}
		
		// 设置adapter数据源
		deviceAdapter.setGroups(groupList);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The parent must be a BaseFrg holding R.id.alarm_content, as AlarmFragment does; the
		// channel's device travels under "device", the key AlarmDetailsSettingFragment reads.
		ChannelItem child = deviceAdapter.getChild(groupPosition, childPosition);
		Device device = child.getDevice();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device", device);
		AlarmDetailsSettingFragment alarmDetailfragment = new AlarmDetailsSettingFragment();
		alarmDetailfragment.setArguments(bundle);

		((BaseFrg) getParentFragment()).replaceChildFragment(
					R.id.alarm_content, alarmDetailfragment,
					true);
		
		return false;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapsing every other group keeps at most one group open.
		for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
			if (groupPosition != i) {
				deviceListView.collapseGroup(i);      //折叠其他分组
			}
			
		}

	}

	@Override
	public void onGroupCollapse(int groupPosition) {

	}

	public class LoadDeviceReceiver extends BroadcastReceiver {

		/**
		 * Set by onCreateView right after construction and before registration.
		 */
		AlarmManagementSettingFragment fragment;

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("BroadcastReceiver onReceive");
			fragment.applyDataChange();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_list_alarm_setting, null);
		// initListView must come first: initRefreshView may call applyDataChange at once, which
		// needs deviceAdapter and deviceListView.
		initListView();
		initRefreshView();
		deviceReceiver = new LoadDeviceReceiver();
		deviceReceiver.fragment = this;
		getActivity().registerReceiver(deviceReceiver, new IntentFilter(LoadDeviceService.ACTION_DEVICES_LOADED));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; each new view registers a new receiver.
		getActivity().unregisterReceiver(deviceReceiver);
	}

	/**
	 * Returning true consumes the click and keeps the group closed, so only groups whose play node
	 * has connection mode 2 expand to show channels.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		DeviceGroup group = deviceAdapter.getGroup(groupPosition);
		Device device = group.getDevice();
		PlayNode playNode = device.getPlaynode();
		boolean consumed = true;
		if (playNode != null) {
			int connMode = device.getPlaynode().node.iConnMode;
			switch (connMode) {
			// Mode 0 shows the unsupported toast and falls through to case 1, so the click is
			// still consumed; a device with no play node or any other mode is consumed without a
			// message.
			case 0:
				showToastResource(R.string.alarm_IPDevice_unsupported);
			case 1:
				break;
			case 2:
				consumed = false;
				break;
			default:
				break;
			}
		}
		return consumed;
	}
}
