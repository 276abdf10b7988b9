/*
 * Lays the windows out page by page and turns touches into clicks, drags, swaps and deletes.
 * setAdapter creates the children, and onLayout places window i of a page at column i % columns
 * and row i / columns. A touch-down records the window under the finger and posts a long-press
 * runnable; moving past the touch slop cancels it. If the runnable fires while the adapter is
 * editing, the window follows the finger by translation until the lift. On the lift, a drag drops
 * and an unmoved touch clicks. The pressed, dragged, down-point and moved fields carry this state
 * between events.
 */
package com.taltalia.eyehd.widget.playwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The play windows of every page side by side, each page one PagedDragDropGrid width wide and
 * holding rows x columns cells. Child i is window i (page by page), so getChildAt is a window
 * lookup. A long press starts dragging a window; dropping it on another window of the page swaps
 * the two, dropping it on the delete band (shown while setIsPopDeleteView(true)) deletes it.
 */
public class DragDropGrid extends ViewGroup {

    /**
     * Drag and touch events, by absolute window index.
     */
    public interface DragGestureListener {
        void onDeleteWindow(int windowPos);

        void onDragFinished();

        void onDragStarted();

        void onWindowSwapped(int dragId, int targetId);

        void onTouchReleased();
    }

    private PageAdapter adapter;
    private ScrollInterceptor container;
    private OnItemClickListener itemClickListener;
    private DragGestureListener gestureListener;
    private GestureDetector gestureScanner;
    private boolean popDeleteView;
    // False in the PTZ and zoom modes: touches stay here and nothing is dragged.
    private boolean scrollAble;

    /**
     * pressed is the window under the last touch-down and dragged is the window being moved; -1
     * means none for both.
     */
    private int pressed = -1;
    private int dragged = -1;
    private float downX, downY;
    /**
     * moved turns true once the finger leaves the touch slop around downX and downY, after which a
     * lift is no longer a click.
     */
    private boolean moved;
    private final int touchSlop;
    private final int deleteHeight;
    private final Paint deletePaint = new Paint();

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragDropGrid(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The delete band is 48 dp converted to pixels, for example 96 px at density 2.
        deleteHeight = (int) (48 * getResources().getDisplayMetrics().density);
        deletePaint.setColor(Color.argb(160, 200, 0, 0));
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Builds one cell per window of every page, then lets the adapter report that the cells are
     * in place.
     */
    public void setAdapter(PageAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int index = 0;
        for (int page = 0; page < adapter.getPageCount(); page++) {
            for (int i = 0; i < adapter.getItemCountOfPage(page); i++) {
                addView(adapter.bindCell(page, i, index++, null));
            }
        }
        // Posted, so the refresh runs on a later message, after this call has returned with all
        // cells added.
        post(new Runnable() {
            @Override
            public void run() {
                DragDropGrid.this.adapter.refresh();
            }
        });
    }

    public void setContainer(ScrollInterceptor container) {
        this.container = container;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnGestureDetectorListener(DragGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setGestrureScanner(GestureDetector gestureScanner) {
        this.gestureScanner = gestureScanner;
    }

    public void setIsPopDeleteView(boolean isPop) {
        this.popDeleteView = isPop;
    }

    public void setScrollAble(boolean scrollAble) {
        this.scrollAble = scrollAble;
    }

    /**
     * Absolute window index of the position-th window of the page.
     */
    public int translatePosition(int position, int page) {
        // Adds the window counts of all earlier pages; with four windows a page, position 2 of
        // page 1 is 4 + 2 = 6.
        int index = position;
        for (int p = 0; p < page; p++) {
            index += adapter.getItemCountOfPage(p);
        }
        return index;
    }

    /**
     * Ends a running drag where it is, without a drop.
     */
    public void stopDrag() {
        // The pending long press is removed even when no drag is running, so it cannot start a
        // drag after this call.
        removeCallbacks(longPress);
        if (dragged < 0) {
            return;
        }
        endDrag();
        if (gestureListener != null) {
            gestureListener.onDragFinished();
        }
    }

    private int pageCount() {
        return adapter == null ? 1 : Math.max(1, adapter.getPageCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scroll view passes its own width with an unspecified mode; a page is that wide.
        int pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With no size in the spec, the parent's width and then the screen width are used; the
        // measured width is one page width per page, so two pages of 1080 px give 2160.
        if (pageWidth == 0 && getParent() instanceof View) {
            pageWidth = ((View) getParent()).getWidth();
        }
        if (pageWidth == 0) {
            pageWidth = getResources().getDisplayMetrics().widthPixels;
        }
        setMeasuredDimension(pageWidth * pageCount(), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        // The parent sets the height itself (the screen's in landscape), so cells are measured here
        // from the final bounds, no taller than the part of the container that shows.
        int pageWidth = (r - l) / pageCount();
        int columns = Math.max(1, adapter.getColumnCount());
        int cellWidth = pageWidth / columns;
        // Cell height is the smaller of the grid's and the parent's height, split by rows; for
        // example, 900 px over 3 rows gives 300 px cells.
        int cellHeight = Math.min(b - t, ((View) getParent()).getHeight()) / Math.max(1, adapter.getRowCount());
        int index = 0;
        for (int page = 0; page < adapter.getPageCount(); page++) {
            // Stopping at the child count keeps this from reaching past the children if the
            // adapter now reports more windows than setAdapter built.
            for (int i = 0; i < adapter.getItemCountOfPage(page) && index < getChildCount(); i++) {
                View child = getChildAt(index++);
                // For example, 2160 px over two pages with two columns gives 540 px cells, and
                // window 3 of page 1 goes to left 1080 + 540 = 1620, top 300.
                int left = page * pageWidth + (i % columns) * cellWidth;
                int top = (i / columns) * cellHeight;
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
                child.layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The dragged window is drawn last, above the others.
        if (dragged < 0 || dragged >= childCount) {
            return i;
        }
        // The slots from dragged onward shift up one and the last slot draws dragged; with four
        // children and window 1 dragged, the order is 0, 2, 3, 1.
        if (i == childCount - 1) {
            return dragged;
        }
        return i >= dragged ? i + 1 : i;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragged >= 0 && popDeleteView) {
            // The band covers the top of the current page's slice of the full width, and the icon
            // is three quarters of the band's height, centred in it.
            int left = currentPage() * getWidth() / pageCount();
            int right = left + getWidth() / pageCount();
            canvas.drawRect(left, 0, right, deleteHeight, deletePaint);
            Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_delete);
            int size = deleteHeight * 3 / 4;
            int x = (left + right - size) / 2;
            int y = (deleteHeight - size) / 2;
            icon.setBounds(x, y, x + size, y + size);
            icon.draw(canvas);
        }
    }

    private int currentPage() {
        return container == null ? 0 : container.getCurrentPage();
    }

    private int windowAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Layout bounds ignore the drag translation, so the dragged window's own slot still
            // maps to itself; -1 means a gap or a point outside every window.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private int pageOf(int window) {
        int page = 0;
        int first = 0;
        // Steps past whole pages while window lies beyond them, but never past the last page; with
        // four windows a page, window 6 gives page 1.
        while (page < adapter.getPageCount() - 1 && window >= first + adapter.getItemCountOfPage(page)) {
            first += adapter.getItemCountOfPage(page++);
        }
        return page;
    }

    private void startDrag() {
        // A drag needs a held window, scrollAble set, an adapter and the adapter in edit mode;
        // otherwise the long press does nothing.
        if (pressed < 0 || !scrollAble || adapter == null || !adapter.isEditing()) {
            return;
        }
        // The held window is selected first, so the delete band follows the window dragged.
        click(pressed);
        dragged = pressed;
        if (container != null) {
            // The container keeps the parent from taking the gesture during the drag; endDrag
            // gives it back.
            container.disallowParentIntercept();
        }
        getChildAt(dragged).setAlpha(0.7f);
        if (gestureListener != null) {
            gestureListener.onDragStarted();
        }
        invalidate();
    }

    private void endDrag() {
        // The window returns to its laid-out place and full opacity. Callers must read dragged
        // before this call, since it resets it.
        View view = getChildAt(dragged);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setAlpha(1f);
        dragged = -1;
        if (container != null) {
            container.allowParentIntercept();
        }
        invalidate();
    }

    /**
     * Swaps windows a and b among the children, so each takes the other's index and place.
     */
    private void swapWindows(int a, int b) {
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        View lowView = getChildAt(low);
        View highView = getChildAt(high);
        // The higher index is detached first so the lower one stays valid. For A, B, C, D with a =
        // 1 and b = 3, the children go to A, B, C, then A, C, then A, D, C, then A, D, C, B.
        detachViewFromParent(high);
        detachViewFromParent(low);
        attachViewToParent(highView, low, highView.getLayoutParams());
        attachViewToParent(lowView, high, lowView.getLayoutParams());
        requestLayout();
    }

    private void click(int window) {
        if (itemClickListener != null) {
            int page = pageOf(window);
            // Passes the page, the page-relative position and the absolute index; window 6 with
            // four windows a page gives page 1, position 2.
            itemClickListener.onItemClick(this, page, window - translatePosition(0, page), window);
        }
    }

    private void drop(float x, float y) {
        int from = dragged;
        // The band test uses the grid's own y, so only a drop within the top deleteHeight pixels
        // deletes.
        if (popDeleteView && y < deleteHeight) {
            endDrag();
            if (gestureListener != null) {
                gestureListener.onDeleteWindow(from);
            }
        } else {
            int to = windowAt(x, y);
            endDrag();
            // Only a different window on the same page swaps. The child views and the adapter's
            // items both move, with page-relative positions for the adapter.
            if (to >= 0 && to != from && pageOf(to) == pageOf(from)) {
                int page = pageOf(from);
                int first = translatePosition(0, page);
                swapWindows(from, to);
                adapter.moveItem(page, from - first, to - first);
                if (gestureListener != null) {
                    gestureListener.onWindowSwapped(from, to);
                }
            }
        }
        if (gestureListener != null) {
            gestureListener.onDragFinished();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside the scroll modes the parent is kept out, so the gestures are fed from here.
        if (!scrollAble && gestureScanner != null && event.getAction() != MotionEvent.ACTION_DOWN) {
            gestureScanner.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                // pressed is -1 when the touch starts in a gap. Returning true keeps the rest of
                // the gesture coming here.
                pressed = windowAt(x, y);
                if (!scrollAble && container != null) {
                    container.disallowParentIntercept();
                }
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    moved = true;
                    if (dragged < 0) {
                        // Moving before a drag starts cancels the long press; once a drag runs,
                        // moving only updates it.
                        removeCallbacks(longPress);
                    }
                }
                if (dragged >= 0) {
                    View view = getChildAt(dragged);
                    // The offset is the distance from the down point, so the window keeps the spot
                    // under the finger where it was picked up.
                    view.setTranslationX(x - downX);
                    view.setTranslationY(y - downY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragged >= 0) {
                    drop(x, y);
                } else if (!moved && pressed >= 0) {
                    click(pressed);
                }
                if (!scrollAble && container != null) {
                    container.allowParentIntercept();
                }
                if (gestureListener != null) {
                    gestureListener.onTouchReleased();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
            default:
                return true;
        }
    }
}
