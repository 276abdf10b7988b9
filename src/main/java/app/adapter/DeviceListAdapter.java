package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Device;

import com.spcprocloudhd.eyehd.R;

import java.util.List;

/**
 * Rows of the device manager's list: the device name, highlighted on the selected row, and a
 * drag handle for DragSortListView. removeItem and insertItem change the list passed in.
 */
public class DeviceListAdapter extends BaseAdapter {
	private List<Device> devices;
	private Context context;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedIndex = -1;

	public DeviceListAdapter(List<Device> devices, Context context) {
		this.devices = devices;
		this.context = context;
	}

	/**
	 * Replaces the list without notifying the view.
	 */
	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void removeItem(int position) {
		devices.remove(position);
		notifyDataSetChanged();
	}

	public void insertItem(Device device, int position) {
		devices.add(position, device);
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_drag, parent, false);
			convertView.setTag(convertView.findViewById(R.id.tv_item_device));
		}
		TextView nameView = (TextView) convertView.getTag();
		nameView.setText(devices.get(position).getDevicename());
		// The same colours as the add-device entry of the list's fragment.
		if (position == selectedIndex) {
			convertView.setBackgroundResource(R.color.topreview_bg_pressed);
			nameView.setTextColor(Color.WHITE);
		} else {
			convertView.setBackgroundResource(R.color.white);
			nameView.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}
