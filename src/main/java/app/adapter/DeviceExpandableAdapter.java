/*
 * Adapts a list of device groups to an expandable list, with each group as a parent row and each
 * of its channels as a child row. Checkbox clicks toggle the checked flag on the model objects and
 * then call notifyDataSetChanged, which makes the list rebind its rows. On that rebind,
 * getGroupView derives each group's full, partial or empty box from how many of its channels are
 * checked, and stores the result back on the group. getChildView copies the group device's online
 * state onto the channel's device, then picks the status icon and a thumbnail from that device's
 * folder under channelDirectory. The groups list starts null, so setGroups must be called before
 * the list asks for counts.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.utils.FileUtil;
import com.taltalia.eyehd.utils.StorageUtil;
import com.spcprocloudhd.eyehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.common.AppState;
import app.common.ChoiceMode;
import app.model.ChannelItem;
import app.model.Device;
import app.model.DeviceGroup;
import app.model.PlayNode;

@SuppressLint("InflateParams")
public class DeviceExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * The listeners read and change these same group objects, so model changes and redraws both go
	 * through this list.
	 */
	private List<DeviceGroup> groups;
	private Context context;
	private LayoutInflater inflater;
	public int baseIndent;
	private int extraIndent = 0;
	private ChoiceMode displayMode;
	/**
	 * Stays null until setCollectedChannels is called. Channels are matched against it with
	 * contains, which relies on ChannelItem equality.
	 */
	private ArrayList<ChannelItem> collectedChannels = null;

	/**
	 * Root folder for per-device thumbnails: a hidden ".channels" folder inside the app-named
	 * folder on external storage.
	 */
	private String channelDirectory;
	/**
	 * Overwritten on each child bind and read only within that bind.
	 */
	private String devicePath;

	public DeviceExpandableAdapter(Context context, int extraIndent, ChoiceMode displayMode) {
		this.context = context;
		this.extraIndent = extraIndent;
		this.displayMode = displayMode;
		channelDirectory = StorageUtil.getInstance().getExternalDir() + "/" + context.getString(R.string.app_name) + "/.channels/";
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The indent scales with screen height. For example, a height of 700 gives 700/70 + 20 =
		// 30 px, and child rows are padded by extraIndent plus this value.
		baseIndent = AppState.screenHeight / 70 + 20;
	}

	@Override
	public ChannelItem getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChannel(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so an id follows the slot rather than the channel in it and
		// hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

		ChannelItem channelItem = getChild(groupPosition, childPosition);
		DeviceGroup group = getGroup(groupPosition);
		if (convertView == null) {
			convertView = createChildView(context);
		}

		// Recycled rows keep old padding and sizes, so they are set again on every bind.
		convertView.setPadding(extraIndent+ baseIndent, 0, 0, 0);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_item_device);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) check.getLayoutParams();
		// For example, a screen height of 700 gives a 35 px wide checkbox.
		params.width = AppState.screenHeight / 20;
		check.setLayoutParams(params);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_sub_item_device);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_pic);
		ImageView ivTypeStatus = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);
		Device dev = channelItem.getDevice();
		// When the group has a device, its online state overrides the channel device's own state:
		// 1 if the group device is online, otherwise 0. Groups without a device leave the
		// channel's state unchanged.
		if(group.getDevice() != null){
			if(group.getDevice().getPlaynode().isOnline()){
				dev.getPlaynode().node.ucDevState = 1;
			}else
				dev.getPlaynode().node.ucDevState = 0;
		}
		// The folder name is the channel device's name, e.g. channelDirectory + "Cam1" + "/".
		devicePath = channelDirectory + dev.getDevicename().toString() + "/"; 
		if(dev.getPlaynode().isOnline()){
			// hasCollectedChannels covers a null list. Channels found in the collected list get
			// the "collect" icon variant.
			if(hasCollectedChannels() && collectedChannels.contains(channelItem))
				ivTypeStatus.setImageResource(R.drawable.devicelist_icon_channelcollectonline);
			else
				ivTypeStatus.setImageResource(R.drawable.devicelist_icon_channelonline);
			
			
			// Only the first name returned by File.list is used, and File.list gives no ordering.
			// That file is decoded at half size and cut down to a 100 x 100 thumbnail.
			if(!FileUtil.isDirEmpty(devicePath)){
				File dirFile = new File(devicePath);
				String picPath[] = dirFile.list();
				File picFile = new File(devicePath + picPath[0]);
				String picName = picFile.getName();
				iv.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(devicePath + picName,createThumbnailOptions(2)), 100, 100));
			}else
				iv.setImageResource(R.drawable.dev_adapter_online);
		}else{
			if(hasCollectedChannels()&&collectedChannels.contains(channelItem))
				ivTypeStatus.setImageResource(R.drawable.devicelist_icon_channelcollect);
			else
				ivTypeStatus.setImageResource(R.drawable.devicelist_icon_channel);
			// Offline channels always show the offline placeholder and never a thumbnail.
			iv.setImageResource(R.drawable.dev_adapter_offline);
			
		}
		String parentId = dev.getParentDevId();
		AndroidApplication.devicesByAddress.get(parentId).getDevicename();
		
		tv.setVisibility(View.VISIBLE);
		tv.setText(channelItem.getDevice().getDevicename());
		// SINGLE mode hides the box. Otherwise the box shows channelItem.isChecked and gets a new
		// listener holding this row's positions.
		if(displayMode == ChoiceMode.SINGLE) {
			check.setVisibility(View.GONE);
		} else {
			check.setVisibility(View.VISIBLE);
			check.setChecked(channelItem.isChecked());
			check.setOnClickListener(new ChildCheckListener(groupPosition, childPosition));
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChannelCount();
	}

	@Override
	public DeviceGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	public List<DeviceGroup> getGroups(){
	    return groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
		DeviceGroup group = getGroup(groupPosition);
		if (convertView == null) {
			convertView = createGroupView(context);
		}
		CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_item_device);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) check.getLayoutParams();
		params.width = AppState.screenHeight / 20;
		check.setLayoutParams(params);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_item_device);
		tv.setLayoutParams(tv.getLayoutParams());
		tv.setText(group.getName());
		ImageView ivArrow = (ImageView) convertView.findViewById(R.id.iv_groupindicator);
		RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) ivArrow.getLayoutParams();
		// Arrow width is screenHeight/70 and status icon width is screenHeight/30. For a height of
		// 700 these are 10 and 23 px, since integer division drops the fraction.
		arrowParams.width = AppState.screenHeight / 70;
		arrowParams.setMargins(10, 0, 0, 0);
		ivArrow.setLayoutParams(arrowParams);
		
		ImageView ivTypeStatus = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);
		RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) ivTypeStatus.getLayoutParams();
		statusParams.width = AppState.screenHeight / 30;
		statusParams.setMargins(5,0,5,0);
		ivTypeStatus.setLayoutParams(statusParams);
		// The arrow image is rebound every time, so a recycled row shows the current expansion
		// state.
		if (isExpanded){
			ivArrow.setImageResource(R.drawable.icon_arrowlistdown);
		}else{
			ivArrow.setImageResource(R.drawable.icon_arrowlistright);
		}

		Device device = group.getDevice();
		PlayNode playNode;
		if(device != null){
	    	playNode = device.getPlaynode();
	    	// DVR and camera nodes share the DVR icon and directory devices use the IPC icon. Any
	    	// other device shows no icon, not the one the recycled view had. Groups with no
	    	// device get the collection icon.
	    	if(playNode.IsDvr() || playNode.isCamera()){
	    		if(playNode.isOnline())
	    			ivTypeStatus.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
	    		else
	    			ivTypeStatus.setImageResource(R.drawable.devicelist_icon_devicdvr);
	    	}else if(device.isDirectory()){
	    		if(playNode.isOnline())
	    			ivTypeStatus.setImageResource(R.drawable.devicelist_icon_deviceipc_on);
	    		else
	    			ivTypeStatus.setImageResource(R.drawable.devicelist_icon_deviceipc);
	    	}else{
	    		// Clears any icon left from the row's previous use.
	    		ivTypeStatus.setImageDrawable(null);
	    	}
		}else{
			ivTypeStatus.setImageResource(R.drawable.devicelist_icon_collectfile2);
		}
		
		if(displayMode == ChoiceMode.SINGLE) {
			check.setVisibility(View.GONE);
		}
		else {
			boolean checkStatus = false;

			check.setVisibility(View.VISIBLE);
			// For example, with 4 channels: 4 checked gives the "all" box, 1 to 3 give the "not
			// all" box, and 0 gives the empty box. A group with 0 channels falls into the empty
			// case. If count exceeded num, no branch would match, the drawable would stay null and
			// the box would keep its old checked state.
			int count = group.getCheckedCount();
			int num = group.getChannelCount();
			Drawable drawable = null;
			if (count == num && num != 0) {
				drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_all);
				check.setChecked(true);
				checkStatus = true;
			} else if (count > 0 && count < num) {
				check.setChecked(true);
				drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_notall);
				checkStatus = true;
			} else if (count == 0) {
				check.setChecked(false);
				checkStatus = false;
				drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_n);
			}
			/* Update model data. */
			group.setChecked(checkStatus);
			check.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			// A new listener is set on each bind because recycled rows move to other positions.
			check.setOnClickListener(new GroupCheckListener(groupPosition));
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	public boolean hasCollectedChannels() {
		// False both for null and for an empty list.
		return collectedChannels != null && collectedChannels.size() > 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void setGroups(List<DeviceGroup> groups) {
		this.groups = groups;
	}
	
	/**
	 * Only the channel list is stored. Nothing is redrawn here, so icons change at the next
	 * rebind.
	 */
	public void setCollectedChannels(ArrayList<ChannelItem> collectedChannels, List<DeviceGroup> out) {
		this.collectedChannels = collectedChannels;
	}
	
	/**
	 * Holds the group position from the bind that created it.
	 */
	class GroupCheckListener implements View.OnClickListener {
		private int groupPosition;

		GroupCheckListener(int group) {
			this.groupPosition = group;
		}

		@Override
		public void onClick(View v) {
			groups.get(groupPosition).toggleChecked();

			int num = groups.get(groupPosition).getChannelCount();
			// Read after the toggle, so select is the group's new state.
			boolean select = groups.get(groupPosition).isChecked();
			
			/* Apply the group's check state to all of its channels. */
			for (int i = 0; i < num; i++) {
				getChild(groupPosition, i).setChecked(select, true);
			}
				
			// Rebinding redraws the channel boxes and makes getGroupView recompute the group box
			// from the new counts.
			notifyDataSetChanged();
		}
	}

	class ChildCheckListener implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;

		ChildCheckListener(int group, int child) {
			this.groupPosition = group;
			this.childPosition = child;
		}

		@Override
		public void onClick(View v) {
			/* Reverse check status of specified child. */
			toggleChild(childPosition, groupPosition);
		}
	}

	/**
	 * The row is inflated without a parent, so the list assigns its layout params.
	 */
	public RelativeLayout createChildView(Context cx) {
		return (RelativeLayout) inflater.inflate(R.layout.item_child_device, null);
	}


	private BitmapFactory.Options createThumbnailOptions(int sampleSize) {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inPurgeable = true;
      // A sample size of 2 decodes at half width and half height, which is a quarter of the
      // pixels.
      opt.inSampleSize = sampleSize;
      return opt;
    }

	public RelativeLayout createGroupView(Context cx) {
		return (RelativeLayout) inflater.inflate(R.layout.item_device_group,
				null);
	}

	/**
	 * The child position comes first here, the reverse of getChild's argument order.
	 */
	public void toggleChild(int childPosition, int groupPosition) {
		ChannelItem currentChannel = getChild(groupPosition, childPosition);
		currentChannel.toggleChecked();
		notifyDataSetChanged();
	}
}
