/*
 * Left pane of device management: a drag-sortable device list inside a pull-to-refresh view, under
 * an add-device entry. The selection is an index into the static devices list, with -1 for the
 * add-device entry. selectDevice pushes each selection to the parent's DeviceSelectListener, the
 * adapter, the add-device styling and the static selectedIndex. Dragging a row reorders the
 * adapter and copies the sorted order into DeviceCache. A long press offers deletion; on success
 * the device is dropped from the lists, the selection moves, groups that use it are removed and
 * its snapshot folders are deleted. The static lists are shared with other classes and are cleared
 * and refilled in place rather than replaced.
 */
package com.taltalia.eyehd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.adapter.DeviceListAdapter;
import app.listener.callback.LoadingDialog;
import app.model.Device;

import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.DeviceCache;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.StorageUtil;
import com.taltalia.eyehd.widget.XRefreshView.XRefreshView;
import com.taltalia.eyehd.widget.dslv.DragSortListView;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DevManagerLeftFrg extends BaseFrg implements AdapterView.OnItemClickListener {
    private View rootView;
    /**
     * The same list object is handed to the adapter, so loadDevices and the delete path change it
     * in place to keep the adapter and other readers in step.
     */
    public static List<Device> devices = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    private TextView addDeviceView;
    private DragSortListView listView;
    /**
     * Last selected index; -1 means the add-device entry.
     */
    public static int selectedIndex = -1;
    public static List<String> deviceNames = new ArrayList<>();
    private XRefreshView refreshView;
    private DeviceSelectListener selectListener;
    /**
     * a() handles a finished drag: it moves the item in the adapter, notifies DeviceManager with
     * code 1 and both positions, rebuilds both DeviceCache lists from the sorted devices, then
     * selects the row at its new place. b() turns pull-to-refresh back on and c() turns it off.
     */
    private DragSortListView.j dropListener = new DragSortListView.j() {
        @Override
        public void a(int fromPosition, int toPosition) {
            Log.d("DropListener", "from = " + fromPosition + ",to = " +
                    toPosition);
            // A drop at the starting position changes nothing and keeps the selection.
            if (fromPosition != toPosition) {
                Device device = (Device) deviceAdapter.getItem(fromPosition);
                deviceAdapter.removeItem(fromPosition);
                deviceAdapter.insertItem(device, toPosition);

                DeviceManager.getInstance().notifyListChanged(1, new int[] {fromPosition, toPosition});

                // If no sorted list comes back, both caches keep their old contents.
                List<Device> devs = DeviceManager.getInstance().getSortedDevices(devices);
                if (devs != null) {
                    DeviceCache.devices.clear();
                    DeviceCache.deviceListBackup.clear();
                    DeviceCache.devices.addAll(devs);
                    DeviceCache.deviceListBackup.addAll(devs);
                }
                selectDevice(toPosition);
            }
        }

        @Override
        public void b() {
            Log.d("dslv", "恢复下拉刷新");
            refreshView.setPullRefreshEnable(true);
        }

        @Override
        public void c() {
            Log.d("dslv", "禁用下拉刷新");
            refreshView.setPullRefreshEnable(false);
        }

    };
    /**
     * autoRefreshStarted is set when initViews starts the auto refresh, so the first onResume
     * skips its own load. onResume also treats pendingReturn as a skip flag, and clears both.
     */
    private boolean autoRefreshStarted = false;
    private boolean pendingReturn = false;


    /**
     * 从分组中删除包含该设备通道的分组
     */
    private void removeFromGroups(Device dev) {
        // Starts from an empty name list when nothing is stored. A group name is dropped when any
        // of its channels has a parent device, looked up by parent id in
        // AndroidApplication.devicesByAddress, that has the same name as dev. After a removal, i
        // is stepped back so the next name, now at index i, is still checked. For example, with
        // groups A, B, C, if B matches, i goes from 1 to 0 and the loop moves on to C at 1.
        ArrayList<String> groups = new ArrayList<>();
        List storedNames = (List) AppSettings.getInstance(getActivity()).readObject(AppSettings
                .getInstance(getActivity()).getGroupListKey());
        if (storedNames != null) {
            groups = (ArrayList<String>) storedNames;
        }

        for (int i = 0; i < groups.size(); i++) {
            ConcurrentHashMap<Integer, Device> groupChannels = new
                    ConcurrentHashMap<>();
            ConcurrentHashMap<Integer, Device> map = (ConcurrentHashMap<Integer, Device>)
                    AppSettings.getInstance(getActivity()).readObject(AppSettings.getInstance(getActivity()).getGroupKey(groups.get(i)));
            if (map != null) {
                groupChannels = map;
            }

            String devName = dev.getDevicename();
            // Channels are fetched by the Integer keys 0 up to size minus 1, so a channel stored
            // under any other key is not checked.
            for (int j = 0; j < groupChannels.size(); j++) {
                Device channel = groupChannels.get(j);
                if (null != channel && null != channel.getParentDevId()) {
                    Device parentDev = AndroidApplication.devicesByAddress.get(channel.getParentDevId());
                    if (null != parentDev) {
                        if (devName.equals(parentDev.getDevicename())) {
                            groups.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }

        }

        // The filtered list is serialized and saved even when no group was removed.
        AppSettings.getInstance(getActivity()).saveGroupList(AppSettings.getInstance(getActivity()).serialize(groups));
    }

    /**
     * 根据设备删除通道快照文件
     */
    private void deleteChannelFiles(Device dev) {
        // Snapshot root: the external directory, then a folder named after the app, then
        // .channels.
        String filePath = StorageUtil.getInstance().getExternalDir() + "/" + getString(R.string.app_name) + "/.channels/";
        deleteFilesFor(new File(filePath), dev);
    }

    /**
     * 递归删除文件
     */
    private void deleteFilesFor(File file, Device dev) {
        // A plain file is deleted at once. In a directory, each subdirectory is entered only if
        // its name, cut before its last space, equals the device name, while plain files are
        // passed down and deleted. For example, the folder Cam1 2 becomes Cam1 and matches device
        // Cam1. A name with no space, or with a space only at index 0, is compared whole, because
        // pos must be greater than 0.
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }
        File[] children = file.listFiles();
        int count = children.length;

        for (int i = 0; i < count; i++) {
            File child = children[i];
            if (child.isDirectory()) {
                String deviceName = child.getName();
                int pos = child.getName().lastIndexOf(" ");
                if (pos > 0) {
                    deviceName = child.getName().substring(0, child.getName().lastIndexOf(" "));
                }
                if (deviceName.equals(dev.getDevicename().toString())) {
                    deleteFilesFor(child, dev);
                }
            }

            else {
                deleteFilesFor(child, dev);
            }
        }
        // Every visited directory except the .channels root is deleted after its children;
        // File.delete fails, returning false, on a directory that is not empty.
        if (!file.getName().equals(".channels")) {
            file.delete();
        }

    }


    /**
     * 选中指定设备并通知监听者
     */
    private void selectDevice(int selectedIndex) {
        // Notifies the listener first, then the adapter. An index of -1 gives the add-device entry
        // the pressed colour, white text and its selected icon; any other index gives it white,
        // black text and the plain icon. The static index and the adapter redraw come last.
        selectListener.onDeviceSelected(selectedIndex);
        deviceAdapter.setSelectedIndex(selectedIndex);
        if (selectedIndex == -1) {
            addDeviceView.setBackgroundResource(R.color.topreview_bg_pressed);
            addDeviceView.setTextColor(Color.WHITE);
            addDeviceView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.device_manager_add_select), null, null, null);
        } else {
            addDeviceView.setBackgroundResource(R.color.white);
            addDeviceView.setTextColor(getResources().getColor(R.color.black));
            addDeviceView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.device_manager_add), null, null, null);
        }
        DevManagerLeftFrg.selectedIndex = selectedIndex;
        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * 初始化设备名称列表
     */
    private List<String> refreshDeviceNames() {
        // Rebuilt from DeviceCache.devices, not from devices. The shared static list is cleared
        // in place.
        deviceNames.clear();
        for (Device currentDevice : DeviceCache.devices) {
            deviceNames.add(currentDevice.getDevicename());
        }
        return deviceNames;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        refreshDeviceNames();
        addDeviceView = (TextView) rootView.findViewById(R.id.tv_add_device);
        addDeviceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the add-device entry clears the row selection with -1.
                selectDevice(-1);
            }
        });

        listView = (DragSortListView) rootView.findViewById(R.id.devlist);
        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {

            @Override
            public void onRefresh() {
                // A pull to refresh reloads with the cache flag set to true.
                loadDevices(true);
            }


        });

        // The flag set here lets the first onResume skip a second load right after creation.
        refreshView.setAutoRefresh(true);
        autoRefreshStarted = true;

        // The adapter is given the static list itself, not a copy made here.
        deviceAdapter = new DeviceListAdapter(devices, getActivity());

        listView.setDropListener(dropListener);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(DevManagerLeftFrg.this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Selects the row before asking to delete it; returning true consumes the long
                // press.
                selectDevice(position);
                showDeleteDialog(position, getActivity());
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Must be hosted as a child of a fragment that implements DeviceSelectListener; otherwise
        // the cast fails here, or selectDevice fails later on a null listener.
        selectListener = (DeviceSelectListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_devmanage_left, null);
        initViews();

        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        selectDevice(position);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads and applies the saved selection only when no skip flag is set. All three flags
        // are then cleared, so the next resume reloads. For example, the first resume after
        // creation skips the load because of the auto refresh; a later return to this screen
        // reloads and selects selectedIndex again.
        if (!autoRefreshStarted && !pendingReturn
                && !DeviceManagementFragment.isEditing) {
            loadDevices(true);
            selectDevice(selectedIndex);
        }

        DeviceManagementFragment.isEditing = false;
        pendingReturn = false;
        autoRefreshStarted = false;
        // Turns pull-to-refresh back on at every resume, whatever b() or c() last set.
        refreshView.setPullRefreshEnable(true);
    }

    /**
     * 从名单列表中删除指定设备名称
     */
    private void removeDeviceName(String deviceName) {
        // Removes every entry equal to the name, stepping i back after each removal so the shifted
        // entry is not skipped.
        for (int i = 0; i < DevManagerLeftFrg.deviceNames.size(); i++) {
            if (deviceName.equals(DevManagerLeftFrg.deviceNames.get(i))) {
                DevManagerLeftFrg.deviceNames.remove(i);
                i--;
            }
        }
    }

    /**
     * 显示删除对话框
     */
    public void showDeleteDialog(final int position, final Context ctx) {
        new AlertDialog.Builder(getActivity())
                .setTitle(
                        getString(R.string.resure_delete))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The device is read by position from the static list when OK is
                                // pressed, not when the dialog was built.
                                final Device device = devices.get(position);
                                DeviceManager.getInstance().deleteDevice(device, ctx,
                                        new LoadingDialog(ctx) {
                                            @Override
                                            public void onFinish() {
                                                // onFinish shows the delete-failed toast.
                                                super.onFinish();
                                                showToast(getString(R.string.delete_failed));
                                            }

                                            @Override
                                            public void onSuccess(Object object) {
                                                super.onSuccess(object);
                                                showToast(getString(R.string.delete_succeed));

                                                // 从设备列表中删除
                                                devices.remove(position);

                                                // 从名单列表中删除指定设备名称
                                                removeDeviceName(device.getDevicename());
                                                DeviceManager.getInstance().notifyListChanged(2, new int[] {position});

                                                // Picks the row to select after the removal. Any
                                                // position above 0 selects the row before it:
                                                // deleting index 3 of 4 leaves 3 devices and selects
                                                // 2. Deleting index 0 selects the new first row, or
                                                // -1 if the list is now empty.
                                                int selectedPos = -1;
                                                if (position != 0 || devices.size() != 0) {
                                                    if (position > 0 && position <= devices.size()) {
                                                        selectedPos = position - 1;
                                                    } else if (position == 0 && devices.size() != 0) {
                                                        selectedPos = position;
                                                    }
                                                }
                                                selectDevice(selectedPos);
                                                // Groups and snapshot folders are cleaned up only
                                                // after the lists and the selection are updated.
                                                removeFromGroups(device);
                                                deleteChannelFiles(device);
                                            }
                                        });
                            }
                        }).setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * 加载设备
     */
    public void loadDevices(boolean isCache) {
        // isCache is passed through. Both callbacks call refreshView.stopRefresh().
        DeviceManager.getInstance().fetchDeviceList(getActivity(), isCache, new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                refreshView.stopRefresh();
            }

            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                refreshView.stopRefresh();
                // The result is cast to a list of Device; the static list is cleared and refilled,
                // and the adapter is given that same list.
                List<Device> deviceList = (List<Device>) object;
                devices.clear();
                devices.addAll(deviceList);
                deviceAdapter.setDevices(devices);
                deviceAdapter.notifyDataSetChanged();
            }

        });

    }


    /**
     * The parent implements this; it receives the chosen list index, or -1 for the add-device
     * entry.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(int selectedIndex);
    }

}
