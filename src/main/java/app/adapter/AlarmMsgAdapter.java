package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.db.ActivityCleanup;
import app.listener.SelectCallback;
import app.model.AlarmMessage;
import app.model.AlarmMode;

import com.spcprocloudhd.eyehd.R;

import java.util.List;

/**
 * Alarm rows: device, alarm type and time, the device in bold until the alarm is recorded as read.
 * The first alarm of each date shows the date above it. A row's open button hands the alarm and
 * its time to the listener. The list is the caller's own: setData keeps the reference.
 */
public class AlarmMsgAdapter extends BaseAdapter {
	private Context context;
	private List<AlarmMessage> alarms;
	private SelectCallback listener;
	private final String[] typeNames;

	/**
	 * The lists show alarms in AlarmMode.Normal only, so the mode changes nothing here.
	 */
	public AlarmMsgAdapter(Context context, List<AlarmMessage> alarms, AlarmMode mode) {
		this.context = context;
		this.alarms = alarms;
		typeNames = context.getResources().getStringArray(R.array.alarm_type_names);
	}

	public void setOnItemSelectorListener(SelectCallback listener) {
		this.listener = listener;
	}

	/**
	 * Shows list itself; the caller notifies.
	 */
	public void setData(List<AlarmMessage> list) {
		this.alarms = list;
	}

	/**
	 * Empties the list; the caller notifies.
	 */
	public void clear() {
		alarms.clear();
	}

	/**
	 * Empties the list after all alarms were deleted, and shows it.
	 */
	public void clearAll() {
		alarms.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removes the deleted alarms and shows the rest.
	 */
	public void removeSelected(SparseArray<AlarmMessage> selected) {
		for (int i = 0; i < selected.size(); i++) {
			alarms.remove(selected.valueAt(i));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public AlarmMessage getItem(int position) {
		return alarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The "yyyy-MM-dd" day of an alarm time.
	 */
	private static String dayOf(AlarmMessage alarm) {
		String time = alarm.getAlarm_time();
		return time == null || time.length() < 10 ? "" : time.substring(0, 10);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_msg, parent, false);
		}
		final AlarmMessage alarm = alarms.get(position);
		TextView date = (TextView) convertView.findViewById(R.id.tv_alarm_date);
		date.setText(dayOf(alarm));
		date.setVisibility(position == 0 || !dayOf(alarms.get(position - 1)).equals(dayOf(alarm))
				? View.VISIBLE : View.GONE);

		TextView device = (TextView) convertView.findViewById(R.id.tv_alarm_dev);
		device.setText(alarm.getDev_name());
		boolean read = ActivityCleanup.getInstance(context).find(alarm.getAlarm_id()) != null;
		device.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);

		int type = alarm.getAlarm_event();
		((TextView) convertView.findViewById(R.id.tv_alarm_type)).setText(
				type >= 0 && type < typeNames.length ? typeNames[type] : String.valueOf(type));
		((TextView) convertView.findViewById(R.id.tv_alarm_time)).setText(alarm.getAlarm_time());
		convertView.findViewById(R.id.iv_alarm_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelect(alarm.getAlarm_time(), alarm);
			}
		});
		return convertView;
	}
}
