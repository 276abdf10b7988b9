/*
 * Fills a side menu in which each position shows a label with an optional icon and badge, or a
 * divider at dividerPosition. When texts is non-null it supplies both the count and the labels.
 * Otherwise textIds does. The row whose index equals AppState.selectedMenuIndex gets the selected
 * background colour. Rows reuse their views through a tagged holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spcprocloudhd.eyehd.R;

import app.common.AppState;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private String[] texts;
	private int[] textIds,iconIds,newBadgeIds;
	/**
	 * Reset at the start of each getView and then pointed at the holder of the row being bound.
	 */
	private MenuViewHolder holder = null;
	private int dividerPosition;
	
	public MenuAdapter(Context context, String[] texts, 
					   int[] iconIds, int[] newBadgeIds, int dividerPosition) {
		this.context = context;
		this.texts = texts;
		this.iconIds = iconIds;
		this.newBadgeIds = newBadgeIds;
		this.dividerPosition = dividerPosition;
	}

	@Override
	public int getCount() {
		if(texts == null)
			return textIds.length;
		else
			return texts.length;
	}

	@Override
	public Object getItem(int position) {
		if(texts == null)
			return textIds[position];
		else
			return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		if(convertView == null){
			// Passing the parent with attach set to false gives the row its layout params without
			// adding it to the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
			holder = new MenuViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.tv_menu_item);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_menu_item);
			holder.badge = (ImageView) convertView.findViewById(R.id.iv_menu_version_new);
			holder.divider = (ImageView) convertView.findViewById(R.id.divide_menu_item);
			holder.container = (LinearLayout) convertView.findViewById(R.id.menu_item);
			convertView.setTag(holder);
		}else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		// Both branches set a colour, so a recycled row never keeps an earlier highlight.
		if(AppState.selectedMenuIndex == position){
			holder.container.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_selected_bg));
		}else{
			holder.container.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_bg));
		}
		// The divider position still counts as an entry in getCount. The non-divider branch makes
		// every view visible again, because a recycled row may have been the divider.
		if( position == dividerPosition ){
			holder.label.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.badge.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		}else{
			holder.label.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.badge.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.GONE);
			if(texts == null)
				holder.label.setText(textIds[position] + "");
			else
				holder.label.setText(texts[position]);
			// A null array hides that view for every row. A non-null array is indexed by position,
			// so it needs at least getCount entries.
			if(iconIds == null)
				holder.icon.setVisibility(View.GONE);
			else
				holder.icon.setImageResource(iconIds[position]);
			if(newBadgeIds == null)
				holder.badge.setVisibility(View.GONE);
			else
				holder.badge.setImageResource(newBadgeIds[position]);
		}
		
		return convertView;
	}
	private class MenuViewHolder {
		private TextView label;
		private ImageView icon;
		private ImageView divider;
		private ImageView badge;
		private LinearLayout container;
	}
	
}
