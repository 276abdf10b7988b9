package com.taltalia.eyehd.widget.playwindow;

import android.view.ViewGroup;

public interface OnItemClickListener {

	/**
	 * Reports the tapped cell by pageIndex and windowIndex, plus shortIndex.
	 */
	void onItemClick(ViewGroup adapterView, int pageIndex, int windowIndex, int shortIndex) ;
}
