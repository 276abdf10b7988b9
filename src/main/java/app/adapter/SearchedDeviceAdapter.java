/*
 * Shows devices found by a search, one row per device, with its IP address, a fixed DVR icon and
 * an empty model field. The list can be replaced with setDevices, which does not redraw. The
 * caller must call notifyDataSetChanged afterwards.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.DeviceInfo;

import com.spcprocloudhd.eyehd.R;

import java.util.List;

public class SearchedDeviceAdapter extends BaseAdapter {
	private List<DeviceInfo> devices;
	private Context context;
	
	public SearchedDeviceAdapter(List<DeviceInfo> devices, Context context) {
		this.devices = devices;
		this.context = context;
	}

	/**
	 * The new list is used only once the adapter is notified or the list rebinds.
	 */
	public void setDevices(List<DeviceInfo> devices){
		this.devices = devices;
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			DeviceViewHolder newHolder = new DeviceViewHolder();
			// Inflated without a parent, so the list view assigns the row's layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_onlinesearchactivity_devlist, null);
			newHolder.ipAddressView = (TextView) convertView.findViewById(R.id.tv_ipaddress);
			newHolder.deviceModelView = (TextView) convertView.findViewById(R.id.tv_devmodel);
			newHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(newHolder);
		}
		// The holder is read from the tag for both new and recycled rows.
		DeviceViewHolder holder = (DeviceViewHolder) convertView.getTag();
		DeviceInfo deviceInfo = devices.get(position);
		holder.ipAddressView.setText(deviceInfo.ipAddress);
		// The model field is cleared on each bind, so a recycled row shows no earlier text.
		holder.deviceModelView.setText("");
		holder.iconView.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
		return convertView;
	}
	private class DeviceViewHolder {
		private TextView ipAddressView;
		private TextView deviceModelView;
		private ImageView iconView;
	}
}
