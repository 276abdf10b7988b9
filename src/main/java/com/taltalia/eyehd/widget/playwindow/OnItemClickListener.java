package com.taltalia.eyehd.widget.playwindow;

import android.view.ViewGroup;

public interface OnItemClickListener {

	/**
	 * Reports the tapped cell by pageIndex and windowIndex, plus position.
	 */
	void onItemClick(ViewGroup parent, int pageIndex, int windowIndex, int position) ;
}
