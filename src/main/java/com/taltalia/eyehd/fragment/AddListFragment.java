/*
 * Offers two ways to add a device and, on a tap, puts either SearchOnlineDevFrg or
 * AddDeviceFragment into the parent's dev_manager_right_view container. Both receive the current
 * device names under "devNameList".
 */
package com.taltalia.eyehd.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.BaseFrg;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

public class AddListFragment extends BaseFrg implements View.OnClickListener {

  private View rootView;
  private LinearLayout onlineAddLayout;
  private LinearLayout manualAddLayout;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    // Both branches cast the result of getDeviceNames to ArrayList for putStringArrayList, so that
    // call must return an ArrayList at runtime or the cast throws ClassCastException; the parent
    // fragment must be a BaseFrg.
    if (v.getId() == R.id.ll_online_add) {
      Fragment fragment = new SearchOnlineDevFrg();
      Bundle bundle = new Bundle();
      bundle.putStringArrayList("devNameList",
          (ArrayList<String>) DeviceManagementFragment.getDeviceNames());
      fragment.setArguments(bundle);
      ((BaseFrg) getParentFragment()).replaceChildFragment(R.id.dev_manager_right_view, fragment, true);
    } else if (v.getId() == R.id.ll_manual_add) {
      Fragment fragment = new AddDeviceFragment();
      Bundle bundle = new Bundle();
      bundle.putStringArrayList("devNameList",
          (ArrayList<String>) DeviceManagementFragment.getDeviceNames());
      fragment.setArguments(bundle);
      ((BaseFrg) getParentFragment()).replaceChildFragment(R.id.dev_manager_right_view, fragment, true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater
        .inflate(R.layout.fragment_add_list, null);
    MainActivity mainActivity = (MainActivity) getActivity();
    setupTitleBar(rootView, getString(R.string.add_dev), 11);
    manualAddLayout = (LinearLayout) rootView.findViewById(R.id.ll_manual_add);
    onlineAddLayout = (LinearLayout) rootView.findViewById(R.id.ll_online_add);
    // Only these two layouts send taps here; any other view id matches neither branch and does
    // nothing.
    manualAddLayout.setOnClickListener(this);
    onlineAddLayout.setOnClickListener(this);
    return rootView;
  }

}
