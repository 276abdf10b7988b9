package com.taltalia.eyehd.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.spcprocloudhd.eyehd.R;

/**
 * Device panel for live preview with three tabs: devices, collected channels and collected
 * pictures. PreviewFragment.listMode holds the open tab as 1, 2 or 3.
 */
public class PreviewDevFrag extends Fragment {
    private View rootView;

    /** This panel's tab icons; null before its first onCreateView. */
    private ImageView deviceIcon1;
    private ImageView deviceIcon2;
    private ImageView deviceIcon3;

    private void initViews() {
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_devlist_main);
        LinearLayout deviceList = (LinearLayout) rootView.findViewById(R.id.ll_dev_list_fragment);
        deviceIcon1 = (ImageView) rootView.findViewById(R.id.iv_devlist_1);
        deviceIcon2 = (ImageView) rootView.findViewById(R.id.iv_devlist_2);
        deviceIcon3 = (ImageView) rootView.findViewById(R.id.iv_devlist_3);
        deviceIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tab swaps the list fragment, shows its own icon as selected on a white
                // background and greys the other two.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
                fragmentTransaction.commit();
                deviceIcon1.setImageResource(R.drawable.btn_device_option1_pre);
                deviceIcon1.setBackgroundResource(R.drawable.device_white_backgroud);
                deviceIcon2.setImageResource(R.drawable.btn_device_option2);
                deviceIcon2.setBackgroundResource(R.drawable.device_gray_backgroud);
                deviceIcon3.setImageResource(R.drawable.btn_device_option3);
                deviceIcon3.setBackgroundResource(R.drawable.device_gray_backgroud);
                //记录当前选中的列表（设备列表／通道列表／图片列表）
                PreviewFragment.listMode = 1;
            }
        });
        deviceIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectChannelListFragment());
                fragmentTransaction.commit();
                deviceIcon1.setImageResource(R.drawable.btn_device_option1);
                deviceIcon1.setBackgroundResource(R.drawable.device_gray_backgroud);
                deviceIcon2.setImageResource(R.drawable.btn_device_option2_pre);
                deviceIcon2.setBackgroundResource(R.drawable.device_white_backgroud);
                deviceIcon3.setImageResource(R.drawable.btn_device_option3);
                deviceIcon3.setBackgroundResource(R.drawable.device_gray_backgroud);
                PreviewFragment.listMode = 2;
            }
        });
        deviceIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.ll_dev_list_fragment, new CollectPictureListFragment());
                fragmentTransaction.commit();
                deviceIcon1.setImageResource(R.drawable.btn_device_option1);
                deviceIcon1.setBackgroundResource(R.drawable.device_gray_backgroud);
                deviceIcon2.setImageResource(R.drawable.btn_device_option2);
                deviceIcon2.setBackgroundResource(R.drawable.device_gray_backgroud);
                deviceIcon3.setImageResource(R.drawable.btn_device_option3_pre);
                deviceIcon3.setBackgroundResource(R.drawable.device_white_backgroud);
                PreviewFragment.listMode = 3;
            }
        });
        // Opens on the device list by default.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.ll_dev_list_fragment, new DeviceListFragment());
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup ViewGroup, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preview_dev, ViewGroup, false);
        initViews();
        return rootView;
    }

    /**
     * Restores tab 1 as selected using plain colours rather than the drawables the tab clicks use.
     * Calling this before any onCreateView throws a NullPointerException.
     */
    public void resetDeviceIcons() {
        deviceIcon1.setImageResource(R.drawable.btn_device_option1_pre);
        deviceIcon1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        deviceIcon2.setImageResource(R.drawable.btn_device_option2);
        deviceIcon2.setBackgroundColor(Color.parseColor("#F7F7F7"));
        deviceIcon3.setImageResource(R.drawable.btn_device_option3);
        deviceIcon3.setBackgroundColor(Color.parseColor("#F7F7F7"));
    }
}
