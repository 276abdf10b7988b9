/*
 * Wraps SwipeRefreshLayout so that one XRefreshViewListener receives both the pull-down refresh
 * and the load-more request. A user pull reaches onRefresh through the layout's own refresh
 * listener, while setAutoRefresh posts a runnable that shows the spinner and calls onRefresh
 * itself. The optional top listener decides whether a pull may begin, and the bottom listener is
 * asked on each finger lift. The loadingMore flag stops load-more from firing again until
 * finishLoad clears it.
 */
package com.taltalia.eyehd.widget.XRefreshView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.taltalia.eyehd.widget.XRefreshView.listener.OnBottomLoadListener;
import com.taltalia.eyehd.widget.XRefreshView.listener.OnTopRefreshListener;

/**
 * Pull-to-refresh around one list. Pulling down at the top (or setAutoRefresh(true)) shows the
 * spinner and calls onRefresh until stopRefresh(). With pull-load enabled, lifting the finger
 * where the bottom listener allows it calls onLoadMore until finishLoad().
 */
public class XRefreshView extends SwipeRefreshLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        default void onLoadMore() {
        }
    }

    /** The last value given to setAutoRefresh. */
    public boolean isAutoRefresh;

    private XRefreshViewListener listener;
    private OnTopRefreshListener topListener;
    private OnBottomLoadListener bottomListener;
    private boolean pullLoadEnable;
    private boolean loadingMore;
    private long lastRefreshTime;

    /**
     * Turning the spinner on from code does not make SwipeRefreshLayout call its refresh listener,
     * so this runnable calls onRefresh itself; the listener is read when the runnable runs, not
     * when it is posted.
     */
    private final Runnable startRefresh = new Runnable() {
        @Override
        public void run() {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
    };

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout calls this when the user pulls down far enough; with no listener set, the
        // spinner just turns until stopRefresh.
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /**
     * With true, starts a refresh once the view is attached, so a listener set later in the same
     * setup still receives onRefresh.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        isAutoRefresh = autoRefresh;
        if (autoRefresh) {
            post(startRefresh);
        }
    }

    public void stopRefresh() {
        setRefreshing(false);
    }

    public void setPullRefreshEnable(boolean enable) {
        setEnabled(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void finishLoad() {
        loadingMore = false;
    }

    public void setLastRefreshTime(long time) {
        lastRefreshTime = time;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void updateRefreshTime() {
        lastRefreshTime = System.currentTimeMillis();
    }

    public void setOnTopRefreshTime(OnTopRefreshListener topListener) {
        this.topListener = topListener;
    }

    public void setOnBottomLoadMoreTime(OnBottomLoadListener bottomListener) {
        this.bottomListener = bottomListener;
    }

    @Override
    public boolean canChildScrollUp() {
        // The layout lets a pull start only when the child cannot scroll up, so returning false
        // when onTopRefresh is true allows the pull, and returning true blocks it.
        if (topListener != null) {
            return !topListener.onTopRefresh();
        }
        return super.canChildScrollUp();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked on every finger lift, before the base handling. For example, with pull-load on
        // and onBottomLoad true, the first lift calls onLoadMore and later lifts do nothing until
        // finishLoad.
        if (ev.getAction() == MotionEvent.ACTION_UP && pullLoadEnable && !loadingMore
                && bottomListener != null && bottomListener.onBottomLoad() && listener != null) {
            loadingMore = true;
            listener.onLoadMore();
        }
        return super.dispatchTouchEvent(ev);
    }
}
