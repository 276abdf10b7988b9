package base.device.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.listener.callback.LightController;

import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.utils.AlarmOutput;

import java.util.List;

/**
 * A device's alarm outputs, each with an on/off box. Bit 0 of the output's flags is its state;
 * a tap flips it and hands the output to the controller, which sends it to the device.
 */
public class AlarmOutputAdapter extends BaseAdapter {
	private List<AlarmOutput> outputs;
	private Context context;
	private LightController listener;

	public AlarmOutputAdapter(List<AlarmOutput> outputs, Context context, LightController listener) {
		this.outputs = outputs;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return outputs.size();
	}

	@Override
	public Object getItem(int position) {
		return outputs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_output, parent, false);
		}
		final AlarmOutput output = outputs.get(position);
		((TextView) convertView.findViewById(R.id.tv_alarm_output_name)).setText(output.getName());
		CheckBox state = (CheckBox) convertView.findViewById(R.id.cb_alarm_output);
		state.setChecked((output.flags & 1) != 0);
		state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				output.flags ^= 1;
				listener.onAlarmOutputChanged(output);
			}
		});
		return convertView;
	}
}
