/*
 * A horizontal scroll view that holds a single DragDropGrid child and pages through it by setting
 * the scroll offset to page times page width. currentPage tracks the page shown; scrollToPage
 * updates it and notifies the page listener. The adapter, item-click listener, drag-gesture
 * listener and gesture detector are stored here and also forwarded to the grid. resetGrid and
 * resetGridWithScroll build a new grid and pass the stored values to it again. onLayout places the
 * grid vertically according to orientation. After setPendingPage, the next layout scrolls to that
 * page with a 100 ms delay.
 */
package com.taltalia.eyehd.widget.playwindow;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.common.AppState;
import lib.core.app.listener.HideOrShowListener;
import com.taltalia.eyehd.fragment.BottomMenuPanel;
import com.taltalia.eyehd.fragment.PlayBackBottomMenuPanel;
import com.taltalia.eyehd.utils.CommonUtils;
import com.spcprocloudhd.eyehd.R;

public class PagedDragDropGrid extends HorizontalScrollView implements ScrollInterceptor{

	private PageAdapter adapter;
	private int currentPage = 0;
	public DragDropGrid dragGrid;
	private OnPageChangedListener pageChangedListener ;
	private OnItemClickListener itemClickListener;
	private DragDropGrid.DragGestureListener gestureListener;
	private GestureDetector gestureDetector;
	private int backgroundResId;
	private HideOrShowListener  hideOrShowListener;
	private GestureDetector tapDetector;
	/**
	 * Defaults to false. While it is false, onTouchEvent returns false, so user drags do not
	 * scroll and only scrollToPage moves between pages.
	 */
	private boolean scrollAble;
	private boolean pendingPageScroll = false; // scroll to currentPage after the next layout

	/**
	 * While true, onLayout returns at once: neither the super layout nor the grid placement runs.
	 */
	public boolean layoutLocked = false;

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs,PageAdapter adapter) {
		super(context, attrs);
		init(attrs, adapter);
	}

	public PagedDragDropGrid(Context context, PageAdapter adapter) {
		super(context);
		this.adapter = adapter;
		initScrollBars();
		createGrid();
		createTapDetector();
	}

	/**
	 * The adapter stays null until setAdapter or setAdapterOnly is called, and hasNextPage
	 * dereferences it.
	 */
	public PagedDragDropGrid(Context context) {
		super(context);
		initScrollBars();
		createGrid();
		createTapDetector();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs,
			int defStyle, PageAdapter adapter) {
		super(context, attrs, defStyle);
		init(attrs, adapter);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * readBackground must run before createGrid, because createGrid applies backgroundResId to the
	 * new grid.
	 */
	private void init(AttributeSet attrs) {
		readBackground(attrs);
		initScrollBars();
		createGrid();
		createTapDetector() ;
	}

	private void init(AttributeSet attrs, PageAdapter adapter) {
		readBackground(attrs);
		this.adapter = adapter;
		initScrollBars();
		createGrid();
		createTapDetector() ;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
	}

	/**
	 * With three pages and currentPage 2, 2 + 1 < 3 is false, so the last page has no next page.
	 */
	public boolean hasNextPage() {
		return currentPage + 1 < adapter.getPageCount();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In landscape the tap detector only observes the event; the normal dispatch below still
		// runs.
		if(!CommonUtils.isPortrait(getContext())){
			if(tapDetector!=null)
				tapDetector.onTouchEvent(ev);
		}

		return super.dispatchTouchEvent(ev);
	}

	public boolean hasPreviousPage() {
		return currentPage - 1 >= 0;
	}

    private void createGrid() {
        this.dragGrid = new DragDropGrid(getContext());
        // backgroundResId is 0, no background, for constructors without attributes and when the
        // attribute is missing.
        this.dragGrid.setBackgroundResource(backgroundResId);
        addView(dragGrid);
    }

	private void createTapDetector() {
		tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Requires setHideOrShowListener to have been called whenever full screen is
					// on, because the listener is used without a null check.
					if (AppState.isFullScreen)
						hideOrShowListener.show();
					return super.onSingleTapConfirmed(e);
				}
			});
	}

	public void initScrollBars() {
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * The new grid starts with no adapter or listeners, so the stored ones are passed to it again.
	 * Scrolling is switched off, and currentPage and the scroll position are left unchanged.
	 */
	public void resetGrid() {
		removeAllViews();
		createGrid();
		setScrollAble(false);

		dragGrid.setAdapter(adapter);
		dragGrid.setContainer(this);
		dragGrid.setOnItemClickListener(itemClickListener);
		dragGrid.setOnGestureDetectorListener(gestureListener);
		dragGrid.setGestrureScanner(gestureDetector);
	}

	public int[] getWindowLocation() {
		int[] values = {0, 0};
		if (dragGrid == null)
			return values;
		else {
			dragGrid.getLocationInWindow(values);
			return values;
		}
	}

	private void readBackground(AttributeSet attrs) {
		// Yields 0 when no android:background attribute is given.
		backgroundResId = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "background", 0);
	}

	/**
	 * At page 0 hasPreviousPage is false, so nothing happens.
	 */
	public void showPreviousPage() {
		int page = currentPage - 1;
		if (hasPreviousPage())
			scrollToPage(page, true);
	}

	public void showNextPage() {
		int page = currentPage + 1;
		if (hasNextPage())
			scrollToPage(page, true);
	}

	/**
	 * currentPage is read when the runnable runs, not when it is posted, and the jump has no
	 * animation. The Handler is tied to the calling thread's Looper.
	 */
	public void scrollToCurrentPageLater()
	{
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToPage(currentPage, false) ;
			}
		}, 100) ;
	}

	/**
	 * Offsets in the default case: a measured width of 1080 and page 2 give 2160.
	 * AppState.usePanelPageWidth applies to one call only: it is cleared after its offset is used.
	 * onPageSelected fires on every call before scrolling. onPageChanged fires, and currentPage
	 * changes, only when page differs from currentPage. page is not range-checked here;
	 * showNextPage and showPreviousPage check it first.
	 */
	public void scrollToPage(int page, boolean smoothly) {
		int offset;
		if (!AppState.usePanelPageWidth){
			offset = getMeasuredWidth() * page;
		}
		else{
			if(AppState.playbackMode){
				offset = PlayBackBottomMenuPanel.menuWidth * page;
			}
			else{
				offset = BottomMenuPanel.previewMaxHeight * page;
			}
			AppState.usePanelPageWidth = false;
		}

		if (pageChangedListener != null)
			pageChangedListener.onPageSelected(page);

		if (smoothly)
			smoothScrollTo(offset, 0);
		else
			scrollTo(offset, 0);

		int oldPage = currentPage;
		if (oldPage != page) {
			if (pageChangedListener != null)
				pageChangedListener.onPageChanged(this, page, oldPage);
			currentPage = page;
		}
	}

	/**
	 * The gesture detector sees every event that reaches interception, and the return value is
	 * still the scroll view's own intercept decision.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		super.onInterceptTouchEvent(event);
		if(gestureDetector != null)
			gestureDetector.onTouchEvent(event);

		return super.onInterceptTouchEvent(event);
	}

	/**
	 * In portrait the grid is a band as tall as the screen width, centred in the space above the
	 * bottom menu. For example, height 1600, menu 200 and width 1080 give gridTop (1600 - 200 -
	 * 1080) / 2 = 160. In landscape the grid starts at 0 and is as tall as the screen.
	 * AppState.gridBottom records the grid's lower edge for other code to read.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {

		if (layoutLocked) return;

		int gridTop = 0;

		int titleBarHeight = (int) getContext().getResources().getDimension(R.dimen.title_height) ;
		int bottomHeight = (int) getResources().getDimension(R.dimen.bottom_menu_height);

		int dragLayoutHeight;

		if(CommonUtils.isPortrait(getContext())){
			dragLayoutHeight = AppState.screenWidth ;
			gridTop = (bottom - top - bottomHeight - dragLayoutHeight) / 2;
			AppState.gridBottom = titleBarHeight + gridTop + dragLayoutHeight + CommonUtils.getStatusBarHeight(getContext());
		}
		else {
			dragLayoutHeight = AppState.screenHeight;
			AppState.gridBottom = dragLayoutHeight;
		}

		super.onLayout(changed, left, gridTop, right, bottom);

		// The grid's explicit layout call runs after super.onLayout and replaces the bounds the
		// scroll view gave it.
		int childWidth = dragGrid.getMeasuredWidth();
		dragGrid.layout(left, gridTop, childWidth + left, dragLayoutHeight+gridTop);

		// The pending scroll runs only once per setPendingPage call. Because it is delayed,
		// getMeasuredWidth is read after this layout.
		if (pendingPageScroll) {
			pendingPageScroll = false ;
			scrollToCurrentPageLater() ;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if(scrollAble)
            return super.onTouchEvent(event) ;
		return false;
	}

	/**
	 * Unlike setAdapterOnly, this updates the current grid as well. setAdapterOnly only stores the
	 * adapter for the next resetGrid or resetGridWithScroll.
	 */
	public void setAdapter(PageAdapter adapter) {
		this.adapter = adapter;
		dragGrid.setAdapter(adapter);
		dragGrid.setContainer(this);
		dragGrid.setOnItemClickListener(itemClickListener);
	}

	public void setAdapterOnly(PageAdapter adapter)
	{
		this.adapter = adapter ;
	}

	/**
	 * The detector is stored so that onInterceptTouchEvent can feed it and a rebuilt grid receives
	 * it.
	 */
	public void setGestrureScanner(GestureDetector gestureScanner) {
		this.gestureDetector = gestureScanner;
		dragGrid.setGestrureScanner(gestureScanner);
	}

	public void setHideOrShowListener(HideOrShowListener hideOrShowListener) {
		this.hideOrShowListener = hideOrShowListener;
	}

	public void setIsPopDeleteView(boolean isPop)
	{
		dragGrid.setIsPopDeleteView(isPop) ;
	}


	public void setOnGestureDetectorListener(DragDropGrid.DragGestureListener listener) {
		this.gestureListener = listener;
		dragGrid.setOnGestureDetectorListener(listener);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
		dragGrid.setOnItemClickListener(listener);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.pageChangedListener = listener;
	}

	public void setScrollAble(boolean scrollAble) {
		this.scrollAble = scrollAble;
	}

	/**
	 * Only speeds beyond 500 in either direction count. For example, -800 (leftward) shows the
	 * next page, +800 shows the previous one, and 300 returns false. The method returns true even
	 * when no page exists in that direction.
	 */
	public boolean handleFling(float velocityX) {
		boolean handled = false;

		if (velocityX < -500) {
			showNextPage();
			handled = true;
		} else if (velocityX > 500) {
			showPreviousPage();
			handled = true;
		}
		return handled;
	}


	/**
	 * Page n is the grid's nth child; ViewGroup.getChildAt returns null for an index out of range.
	 */
	public View getPageView(int page) {
		return dragGrid.getChildAt(page) ;
	}

	@Override
	public void disallowParentIntercept() {
		requestDisallowInterceptTouchEvent(true) ;
	}

    @Override
    public void allowParentIntercept() {
        requestDisallowInterceptTouchEvent(false) ;
    }

    public int translatePosition(int position, int page)
	{
		return dragGrid.translatePosition(position, page) ;
	}

    // Scrolls to the given page after the next layout.
    public void setPendingPage(int pendingPage) {
        // currentPage is set without any listener callbacks; the scroll after the next layout
        // moves to this page.
        this.currentPage = pendingPage;
        this.pendingPageScroll = true;
    }

    /**
     * Works like resetGrid, but applies the given scroll flag to both this view and the new grid.
     */
    public void resetGridWithScroll(boolean scrollAble) {
        removeAllViews();
        createGrid();
        setScrollAble(scrollAble);

        dragGrid.setScrollAble(scrollAble);
        dragGrid.setAdapter(adapter);
        dragGrid.setContainer(this);
        dragGrid.setOnItemClickListener(itemClickListener);
        dragGrid.setOnGestureDetectorListener(gestureListener);
        dragGrid.setGestrureScanner(gestureDetector);
    }
}
