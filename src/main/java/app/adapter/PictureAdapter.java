package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

/**
 * Names of the saved window views, the selected one highlighted. The list is the caller's own,
 * which renames and deletes in it and then notifies.
 */
public class PictureAdapter extends BaseAdapter {
	private ArrayList<String> names;
	private Context context;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedIndex = -1;

	public PictureAdapter(ArrayList<String> names, Context context) {
		this.names = names;
		this.context = context;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_picture_name, parent, false));
		row.setText(names.get(position));
		if (position == selectedIndex) {
			row.setBackgroundResource(R.color.topreview_bg_pressed);
			row.setTextColor(Color.WHITE);
		} else {
			row.setBackgroundResource(R.color.white);
			row.setTextColor(context.getResources().getColor(R.color.black));
		}
		return row;
	}
}
