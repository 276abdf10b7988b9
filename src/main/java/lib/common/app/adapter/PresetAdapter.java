/*
 * Turns a list of preset numbers into rows for a list view. Each row shows its number through the
 * preset_number string and wires its three buttons to the one OnPresetClickListener, which gets
 * the tapped button and the row's position. Only the row at selectedIndex is highlighted.
 * setSelectedIndex only stores the index, so the caller must refresh the list for the change to
 * show.
 */
package lib.common.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.spcprocloudhd.eyehd.R;

import java.util.List;

/**
 * PTZ presets, one row each: the preset number and three buttons (iv_preset_left, _center,
 * _right) that report themselves with the row's position. The selected row is highlighted.
 */
public class PresetAdapter extends BaseAdapter {

	/**
	 * The view argument tells which of the row's three buttons was tapped, since all three report
	 * through this one method.
	 */
	public interface OnPresetClickListener {
		void onPresetClick(View button, int position);
	}

	private static final int[] BUTTONS = {R.id.iv_preset_left, R.id.iv_preset_center, R.id.iv_preset_right};

	private Context context;
	private List<Integer> presets;
	private OnPresetClickListener listener;
	/**
	 * -1 matches no position, so no row is highlighted until a caller sets an index.
	 */
	private int selectedIndex = -1;

	public PresetAdapter(Context context, List<Integer> presets, OnPresetClickListener listener) {
		this.context = context;
		this.presets = presets;
		this.listener = listener;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return presets.size();
	}

	@Override
	public Object getItem(int position) {
		return presets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_preset, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_preset)).setText(
				context.getString(R.string.preset_number, presets.get(position)));
		// Listeners are set again on every bind because a recycled row would otherwise keep
		// reporting the position it was first drawn for; the final position captured here is the
		// row's current one.
		for (int id : BUTTONS) {
			convertView.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onPresetClick(v, position);
				}
			});
		}
		// Both branches set a background, so a reused row that was highlighted before goes back to
		// white.
		convertView.setBackgroundResource(position == selectedIndex ? R.color.topreview_bg_pressed : R.color.white);
		return convertView;
	}
}
