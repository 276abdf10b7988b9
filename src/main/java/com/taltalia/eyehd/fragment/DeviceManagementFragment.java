/*
 * Hosts a two-pane device management screen: onCreateView places a DevManagerLeftFrg and a
 * DevManagerRightFrg in the left and right containers. The fragment relays their callbacks,
 * finding each child in the child fragment manager by its simple class name used as the tag. A
 * selection in the left pane shows that device in the right pane, while delete and reload requests
 * go back to the left pane. The devices list and the isEditing flag are static, so every instance
 * and caller sees the same values.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.Device;

import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagementFragment extends BaseFrg implements DevManagerLeftFrg.DeviceSelectListener,
            AddDeviceFragment.DeviceListListener {

    private View rootView;
    public static List<Device> devices = new ArrayList<Device>();
    public static boolean isEditing = false;

    public DeviceManagementFragment() {
    }

    /**
     * Returns the names in list order; an empty list gives an empty result.
     */
    public static List<String> getDeviceNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < devices.size(); i++) {
            names.add(devices.get(i).getDevicename());
        }
        return names;
    }
    
    @Override
    public void setListEnabled(boolean enabled) {
        DevManagerLeftFrg leftFragment = (DevManagerLeftFrg) getChildFragmentManager().findFragmentByTag(DevManagerLeftFrg.class.getSimpleName());
        if (leftFragment != null) {
            leftFragment.loadDevices(true);
        }
    }
    
    @Override
    public void onDeviceSelected(int index) {
        DevManagerRightFrg rightFragment = (DevManagerRightFrg) getChildFragmentManager().findFragmentByTag(DevManagerRightFrg.class.getSimpleName());
        if (rightFragment != null) {
            rightFragment.showDevice(index);
        }
    }
    
    @Override
    public void deleteDevice(int index) {
        DevManagerLeftFrg leftFragment = (DevManagerLeftFrg) getChildFragmentManager().findFragmentByTag(DevManagerLeftFrg.class.getSimpleName());
        if (leftFragment != null) {
            leftFragment.showDeleteDialog(index, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_devmanagement, null);
        // The callbacks above look these children up by their simple class names as tags.
        replaceChildFragment(R.id.device_fl_left_content, new DevManagerLeftFrg(), true);
        replaceChildFragment(R.id.device_fl_right_content, new DevManagerRightFrg(), true);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment that is hidden or shown gets no lifecycle callbacks from Android, so pause
        // and the left pane's resume are called here by hand.
        if (hidden) {
            onPause();
        } else {
            DevManagerLeftFrg leftFragment = (DevManagerLeftFrg) getChildFragmentManager().findFragmentByTag(DevManagerLeftFrg.class.getSimpleName());
            leftFragment.onResume();
        }
    }
}
