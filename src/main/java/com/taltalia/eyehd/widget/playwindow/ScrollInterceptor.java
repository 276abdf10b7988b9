/*
 * Implemented by PagedDragDropGrid to expose its current page and to switch ancestor touch
 * interception on or off.
 */
package com.taltalia.eyehd.widget.playwindow;

public interface ScrollInterceptor {
	int getCurrentPage() ;
	void disallowParentIntercept() ;
	void allowParentIntercept() ;
}
