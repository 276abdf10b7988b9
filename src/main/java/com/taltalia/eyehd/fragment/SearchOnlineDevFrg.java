/*
 * Lists devices found by an online search and lets the user pick one to add. A pull-to-refresh is
 * requested on setup and again by the add icon. Its listener calls refreshDevices, whose callback
 * keeps only devices in allowed groups, hands that list to the adapter and stops the refresh
 * indicator. Tapping a row builds a Device from that entry and opens AddDeviceFragment in the
 * parent fragment's right pane. It also passes along the device name list this fragment received
 * in its arguments.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.adapter.SearchedDeviceAdapter;
import app.listener.callback.LoadingDialog;
import app.model.Device;
import app.model.DeviceInfo;
import app.common.AppState;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.widget.XRefreshView.XRefreshView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件描述：搜索在线设备Frg
 */
public class SearchOnlineDevFrg extends BaseFrg implements AdapterView.OnItemClickListener, View.OnClickListener {
    private View rootView;
    public ListView deviceListView;
    private XRefreshView refreshView;
    private ImageView addButton;
    private SearchedDeviceAdapter deviceAdapter;
    /**
     * The list the adapter is built on. filterDevices clears and refills this same object, and
     * onItemClick indexes into it by row position.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Taken from the arguments and passed on unchanged to AddDeviceFragment.
     */
    private List<String> devNameList;

    private void initViews() {
        addButton = (ImageView) rootView.findViewById(R.id.iv_add_dev_online);
        addButton.setVisibility(View.VISIBLE);
        //从对方的传过来的bundle中获取devNameList参数
        devNameList = (List<String>) getArguments().get("devNameList");

        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
        deviceListView = (ListView) rootView.findViewById(R.id.devlist_online_search);
        deviceAdapter = new SearchedDeviceAdapter(devices, getActivity());
        deviceListView.setOnItemClickListener(this);
        addButton.setOnClickListener(this);

        //初始化：下拉刷新
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                refreshDevices();
            }
        });
        // Requests a refresh as soon as the view is set up, so a search starts without the user
        // pulling down.
        refreshView.setAutoRefresh(true);
    }

    /**
     * 搜索在线设备
     */
    public void refreshDevices() {
        // stopRefresh is called in both onFinish and onSuccess, so the indicator is stopped on
        // either path.
        DeviceManager.getInstance().searchDevices(getActivity(), new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                refreshView.stopRefresh();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // Filtering fills this.devices before the adapter gets it, so the adapter rows and
                // onItemClick see the same filtered list.
                filterDevices((List<DeviceInfo>) data);
                deviceAdapter.setDevices(devices);
                deviceAdapter.notifyDataSetChanged();
                refreshView.stopRefresh();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //重新搜索在线设备
            case R.id.iv_add_dev_online:
                refreshView.setAutoRefresh(true);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_search_online, null);
        setupTitleBar(rootView, getString(R.string.online_device), 15);
        initViews();
        // The adapter is attached only here, after initViews has created it.
        deviceListView.setAdapter(deviceAdapter);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as the index into the filtered list.
        DeviceInfo deviceInfo = devices.get(position);
        Device dev = new Device(deviceInfo.id, deviceInfo.name, deviceInfo.ipAddress, deviceInfo.port, deviceInfo.serial);
        Bundle bundle = new Bundle();
        //把当前的设备名称列表传递过去
        bundle.putStringArrayList("devNameList", (ArrayList<String>) devNameList);
        //把当前选中的dev传递过去
        bundle.putSerializable("selectDev", dev);

        //跳转到添加设备的界面
        AddDeviceFragment fragment = new AddDeviceFragment();
        fragment.setArguments(bundle);
        ((BaseFrg) getParentFragment()).replaceChildFragment(R.id.dev_manager_right_view, fragment, true);
    }

    /**
     * 根据组进行过滤设备列表
     */
    private void filterDevices(List<DeviceInfo> devices) {
        this.devices.clear();
        //未设置组，则不过滤
        if (AppState.filterNames.length == 0) {
            this.devices.addAll(devices);
        } else {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo device = devices.get(i);
                //如果为未分组设备，或者空设备则加入
                if (device.group == null || device.group.equals(AppState.ungroupedName) || device.group.isEmpty()) {
                    this.devices.add(device);
                } else if (AppState.filterNames.length > 0) {
                    if (containsName(AppState.filterNames, device.group)) {
                        this.devices.add(device);
                    }
                }
            }
        }
    }

    /**
     * Linear search by equals over the filter array; it is reached only with a non-null, non-empty
     * group.
     */
    private boolean containsName(String[] filterNames, String name) {
        List<String> list = Arrays.asList(filterNames);
        return list.contains(name);
    }
}
