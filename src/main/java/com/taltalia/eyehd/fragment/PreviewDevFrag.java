/*
 * Builds the preview side panel with three tabs that each put a new device list, collected channel
 * list or collected picture list fragment into one container. Tapping a tab commits the
 * replacement, restyles all three icons so only the tapped one looks selected, and stores 1, 2 or
 * 3 in PreviewFragment.listMode. Every view creation also commits a device list into the
 * container, so the panel starts on that list.
 */
package com.taltalia.eyehd.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.spcprocloudhd.eyehd.R;

public class PreviewDevFrag extends Fragment {
    private View rootView;

    /** This panel's tab icons; null before its first onCreateView. */
    private ImageView deviceTabIcon;
    private ImageView channelTabIcon;
    private ImageView pictureTabIcon;

    private void initViews() {
        deviceTabIcon = (ImageView) rootView.findViewById(R.id.iv_devlist_1);
        channelTabIcon = (ImageView) rootView.findViewById(R.id.iv_devlist_2);
        pictureTabIcon = (ImageView) rootView.findViewById(R.id.iv_devlist_3);
        // Each handler restyles all three icons, not just the old and new one, so the look is
        // right whichever tab was selected before.
        deviceTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh fragment is made on every tap; replace removes whatever the container
                // held before.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
                fragmentTransaction.commit();
                deviceTabIcon.setImageResource(R.drawable.btn_device_option1_pre);
                deviceTabIcon.setBackgroundResource(R.drawable.device_white_backgroud);
                channelTabIcon.setImageResource(R.drawable.btn_device_option2);
                channelTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                pictureTabIcon.setImageResource(R.drawable.btn_device_option3);
                pictureTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                //记录当前选中的列表（设备列表／通道列表／图片列表）
                PreviewFragment.listMode = 1;
            }
        });
        channelTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectChannelListFragment());
                fragmentTransaction.commit();
                deviceTabIcon.setImageResource(R.drawable.btn_device_option1);
                deviceTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                channelTabIcon.setImageResource(R.drawable.btn_device_option2_pre);
                channelTabIcon.setBackgroundResource(R.drawable.device_white_backgroud);
                pictureTabIcon.setImageResource(R.drawable.btn_device_option3);
                pictureTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                PreviewFragment.listMode = 2;
            }
        });
        pictureTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectPictureListFragment());
                fragmentTransaction.commit();
                deviceTabIcon.setImageResource(R.drawable.btn_device_option1);
                deviceTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                channelTabIcon.setImageResource(R.drawable.btn_device_option2);
                channelTabIcon.setBackgroundResource(R.drawable.device_gray_backgroud);
                pictureTabIcon.setImageResource(R.drawable.btn_device_option3_pre);
                pictureTabIcon.setBackgroundResource(R.drawable.device_white_backgroud);
                PreviewFragment.listMode = 3;
            }
        });
        // Runs on each view creation and replaces any list a previous tab left in the container
        // with a new device list; listMode is not written here.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // initViews reads rootView and calls getActivity(), so it runs only after inflation, while
        // the fragment is attached.
        rootView = inflater.inflate(R.layout.fragment_preview_dev, container, false);
        initViews();
        return rootView;
    }

    /**
     * Gives the device tab the selected look and the other two the unselected one, using plain
     * background colors instead of the drawables the tap handlers use. It doesn't swap the list
     * fragment or change listMode.
     */
    public void resetDeviceIcons() {
        deviceTabIcon.setImageResource(R.drawable.btn_device_option1_pre);
        deviceTabIcon.setBackgroundColor(Color.parseColor("#FFFFFF"));
        channelTabIcon.setImageResource(R.drawable.btn_device_option2);
        channelTabIcon.setBackgroundColor(Color.parseColor("#F7F7F7"));
        pictureTabIcon.setImageResource(R.drawable.btn_device_option3);
        pictureTabIcon.setBackgroundColor(Color.parseColor("#F7F7F7"));
    }
}
