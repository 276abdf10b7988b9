/*
 * Right pane of device management, showing the add list for index -1 or a device form for any
 * other index into DevManagerLeftFrg.devices. It starts on the add list when its view is created.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.Device;

import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

public class DevManagerRightFrg extends BaseFrg {
	private View rootView;
	
	public void showDevice(int devListIndex) {
		if (-1 == devListIndex) {
			// The add list passes true as the third argument and the device form passes false.
			this.replaceChildFragment(R.id.dev_manager_right_view, new AddListFragment(), true);
		} else {
			Bundle bundle = new Bundle();
			// The index must be valid in the shared device list, or get throws an
			// IndexOutOfBoundsException.
			Device dev = DevManagerLeftFrg.devices.get(devListIndex);
			// The cast requires getDeviceNames to return an ArrayList; any other List type throws
			// a ClassCastException.
			bundle.putStringArrayList("devNameList", (ArrayList<String>) DeviceManagementFragment.getDeviceNames());
			bundle.putSerializable("device", dev);
			bundle.putInt("dev_list_index", devListIndex);
			
			Fragment fragment = new AddDeviceFragment();
			fragment.setArguments(bundle);

			this.replaceChildFragment(R.id.dev_manager_right_view, fragment, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {		
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_devmanage_right, null);
		showDevice(-1);
		return rootView;
	}

}
