/*
 * Builds the side menu list from one of two sets of parallel arrays. With a remote login it uses
 * eight rows, including alarm; with a local login it uses seven rows, without alarm. Each set has
 * a blank divider row at dividerPosition. A click maps the list row to a MainActivity menu index
 * by skipping the divider. At creation the fragment asks VersionUpdate for the latest version,
 * stores the outcome in AppSettings, and refreshArrows marks the settings row with a "new" arrow
 * when an update exists.
 */
package com.taltalia.eyehd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.MenuAdapter;
import app.listener.callback.LoadingDialog;
import app.common.AppState;

import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.VersionUpdate;
import com.spcprocloudhd.eyehd.R;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	private int[] fullIcons;
	private int[] reducedIcons;
	private String[] fullTitles;
	private String[] reducedTitles;
	private View rootView;
	private MainActivity activity;
	private MenuAdapter menuAdapter;

	private ListView menuList;

	/**
	 * Static, so it is shared by all instances. It is the blank row's index: 4 in the full menu
	 * and 3 in the reduced one, matching the 0 icon and "" title in those arrays.
	 */
	private static int dividerPosition;

	/**
	 * Arrow drawable for each row, where 0 means no arrow. The lengths match the full and reduced
	 * icon and title arrays.
	 */
	private int[] fullArrows = {0, 0, 0, 0, 0, 0, 0, 0};
	private int[] reducedArrows = {0, 0, 0, 0, 0, 0, 0};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.menu_fragment, null);

		if (AppSettings.getInstance(getActivity()).isLocalLogin()) {
			dividerPosition = 3;
		} else {
			dividerPosition = 4;
		}

		fullIcons = new int[]{R.drawable.main_btn_liveview,
				R.drawable.main_btn_playback, R.drawable.main_btn_device,
				R.drawable.main_btn_alarm, 0, R.drawable.main_btn_file,
				R.drawable.main_btn_setting, R.drawable.mian_btn_logout};

		reducedIcons = new int[]{R.drawable.main_btn_liveview,
				R.drawable.main_btn_playback, R.drawable.main_btn_device, 0,
				R.drawable.main_btn_file,
				R.drawable.main_btn_setting, R.drawable.mian_btn_logout};

		fullTitles = new String[]{getString(R.string.real_preview_menu),
				getString(R.string.playback_menu),
				getString(R.string.devmmanager_menu),
				getString(R.string.alarmmanager_menu), "",
				getString(R.string.filemanager_menu),
				getString(R.string.localesetting_menu),
				getString(R.string.userlogout_menu)};

		reducedTitles = new String[]{getString(R.string.real_preview_menu),
				getString(R.string.playback_menu),
				getString(R.string.devmmanager_menu), "",
				getString(R.string.filemanager_menu),
				getString(R.string.localesetting_menu),
				getString(R.string.userlogout_menu)};

		checkVersion(getActivity());

		setupMenu();
		bindAdapter();
		return rootView;
	}

	private void setupMenu() {
		// Repeats the login check made in onCreateView, so the chosen arrays and dividerPosition
		// come from the same branch.
		if (!AppSettings.getInstance(getActivity()).isLocalLogin()) {
			menuList = (ListView) rootView.findViewById(R.id.menu_list);
			menuAdapter = new MenuAdapter(getActivity(), fullTitles,
					fullIcons, fullArrows, dividerPosition);
			menuList.setOnItemClickListener(this);
		} else {
			menuList = (ListView) rootView.findViewById(R.id.menu_list);
			menuAdapter = new MenuAdapter(getActivity(), reducedTitles,
					reducedIcons, reducedArrows, dividerPosition);
			menuList.setOnItemClickListener(this);
		}
	}

	private void bindAdapter() {
		menuList.setAdapter(menuAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(activity==null){
            activity = (MainActivity)getActivity();
        }
		// the divider row is not clickable; rows below it are shifted by one
		if(position<dividerPosition || position>dividerPosition){
            // selectedMenuIndex keeps the raw row. Example, full menu: row 5 (files) calls
            // selectMenuItem(4) and row 3 (alarm) calls selectMenuItem(3). In the reduced menu,
            // row 4 (files) calls selectMenuItem(3).
            AppState.selectedMenuIndex = position;
            if (position > dividerPosition){
                activity.selectMenuItem(position - 1);
            }else {
                activity.selectMenuItem(position);
            }
            menuAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Checks the server for a newer version
	 */
	private void checkVersion(final Context context) {
		// The installed version code is read before the asynchronous request and compared in its
		// callback.
		final int versionCode = CommonUtils.getVersionCode(context);
		VersionUpdate.getInstance().requestLatestVersion(new LoadingDialog() {
			@Override
			public void onSuccess(final Object data) {
				super.onSuccess(data);
				
				//If the server version is greater than the current version.
				if(VersionUpdate.latestVersionCode > versionCode){
					//Save this newly detected version
					AppSettings.getInstance(context).setLatestVersion(VersionUpdate.latestVersionName);

					AppSettings.getInstance(context).setHasNewVersion(true);
					// Both branches refresh the arrows right after the flag is written.
					refreshArrows();
				}else{
					AppSettings.getInstance(context).setHasNewVersion(false);
					refreshArrows();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Refreshes again from whatever flag AppSettings holds when the request finishes.
				refreshArrows();
			}
		},context);
	}

	/**
	 * length-2 is the settings row: index 6 of 8 in the full menu and 5 of 7 in the reduced one.
	 * It writes the arrays handed to MenuAdapter, then notifies the adapter, so menuAdapter must
	 * already exist.
	 */
	private void refreshArrows(){
		if (!AppSettings.getInstance(getActivity()).hasNewVersion()) {
			fullArrows[fullArrows.length-2]=0;
			reducedArrows[reducedArrows.length-2]=0;

		} else {
			fullArrows[fullArrows.length-2]=R.drawable.icon_arrowlistright_new;
			reducedArrows[reducedArrows.length-2]=R.drawable.icon_arrowlistright_new;
		}
		menuAdapter.notifyDataSetChanged();
	}
}
