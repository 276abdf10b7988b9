package com.taltalia.eyehd.widget.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.spcprocloudhd.eyehd.R;

/**
 * List whose rows are reordered by dragging their R.id.drag_handle (a long press stays free for
 * the row's own use). The dragged row floats under the finger; the drop only reports the move,
 * the owner changes the adapter.
 */
public class DragSortListView extends ListView {

    /**
     * a(from, to) reports a drop; c() is called when a drag starts and b() when it ends.
     */
    public interface j {
        void a(int from, int to);

        void b();

        void c();
    }

    private j dropListener;
    private Bitmap floating;
    private int dragFrom = -1;
    private int touchOffset;
    private int floatTop;
    private final Paint floatPaint = new Paint();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(180);
    }

    public void setDropListener(j listener) {
        this.dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Starts a drag when (x, y) is on a row's drag handle.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || dropListener == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        floating = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floating));
        dragFrom = position;
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        getParent().requestDisallowInterceptTouchEvent(true);
        dropListener.c();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom < 0) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                floatTop = y - touchOffset;
                // Near the top or bottom edge the list scrolls to reach rows out of view.
                int edge = getHeight() / 6;
                if (y < edge) {
                    smoothScrollBy(-floating.getHeight() / 2, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(floating.getHeight() / 2, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                int to = dropPosition(y);
                dragFrom = -1;
                floating = null;
                invalidate();
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    dropListener.a(from, to);
                }
                dropListener.b();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The row under y; above the first row or below the last it is the nearest visible row.
     */
    private int dropPosition(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION) {
            return position;
        }
        if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
            return getFirstVisiblePosition();
        }
        return getLastVisiblePosition();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floating != null) {
            canvas.drawBitmap(floating, 0, floatTop, floatPaint);
        }
    }
}
