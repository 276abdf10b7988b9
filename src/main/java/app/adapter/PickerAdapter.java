/*
 * Turns a string array into checkable list rows; each getView reads selectedPosition again, so a
 * new value shows on the next redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.spcprocloudhd.eyehd.R;

/**
 * Single-choice list of texts; the row at selectedPosition shows a check mark.
 */
public class PickerAdapter extends BaseAdapter {
	private Context context;
	private String[] items;
	/**
	 * Any value outside 0 to items.length - 1, such as -1, leaves every row unchecked.
	 */
	public int selectedPosition;

	public PickerAdapter(Context context, String[] items, int selectedPosition) {
		this.context = context;
		this.items = items;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; the cast needs item_picker's root view to be a
		// CheckedTextView.
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_picker, parent, false));
		row.setText(items[position]);
		// Set on every bind so that a recycled row drops an earlier check mark.
		row.setChecked(position == selectedPosition);
		return row;
	}
}
