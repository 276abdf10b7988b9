/*
 * Preview layout whose window grid toggles the indicator, speed text and menus; in portrait it
 * also re-centres the speed text between the indicator and the menu. onFinishInflate finds the
 * children by id and registers this layout as the grid's HideOrShowListener. onLayout moves the
 * speed text after the normal layout pass. dispatchTouchEvent passes landscape touches to the
 * gesture detector when it is non-null.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.core.app.listener.HideOrShowListener;

import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

public class PreviewLayout extends RelativeLayout implements HideOrShowListener {

    private View menuContainer;
    private ViewGroup verticalMenu;
    private PagedDragDropGrid windowGrid;
    private RelativeLayout indicatorLayout;
    private TextView speedText;
    /**
     * Starts true while the vertical menu starts GONE, so the first show call hides everything and
     * the second shows everything, the vertical menu included.
     */
    private boolean controlsVisible = true;
    private GestureDetector gestureDetector;
    private int indicatorBottom, menuTop;

    public PreviewLayout(Context context) {
        super(context);
    }

    public PreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only in landscape, and only if the detector is non-null. Its result is ignored and every
        // event still goes through normal dispatch, so the detector can observe touches but never
        // consume them.
        if (!CommonUtils.isPortrait(getContext())) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorLayout = (RelativeLayout) findViewById(R.id.rel_indicator);
        speedText = (TextView) findViewById(R.id.tv_speed);
        verticalMenu = (ViewGroup) findViewById(R.id.menu_vertical);
        // Hidden at inflation whatever the XML says; show later sets its visibility along with the
        // other controls.
        verticalMenu.setVisibility(View.GONE);
        menuContainer = findViewById(R.id.menu_layout_container);
        windowGrid = (PagedDragDropGrid) findViewById(R.id.gv_windows);
        windowGrid.setHideOrShowListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The speed text is moved after super.onLayout, so this position overrides the one
        // RelativeLayout gave it. Every layout pass repeats the move, so the position is reapplied
        // rather than lost.
        super.onLayout(changed, l, t, r, b);
        if (CommonUtils.isPortrait(getContext())) {
            // Depends on child order: child 1 must be a ViewGroup with at least one child and
            // child 4 must exist, otherwise getChildAt returns null and this line throws.
            indicatorBottom = ((ViewGroup) getChildAt(1)).getChildAt(0).getBottom();
            menuTop = getChildAt(4).getTop();
            int usefulHeight = menuTop - indicatorBottom;
            // Centres the text in the gap, then adds the status bar height. With indicatorBottom
            // 200, menuTop 800, a 40 px text and a 50 px status bar, speedTop is 200 + 280 + 50 =
            // 530 and speedBottom is 570.
            int speedTop = indicatorBottom + (usefulHeight - speedText.getMeasuredHeight()) / 2 + CommonUtils.getStatusBarHeight(getContext());
            int speedBottom = speedTop + speedText.getMeasuredHeight();
            int speedLeft = speedText.getLeft();
            int speedRight = speedText.getRight();
            speedText.layout(speedLeft, speedTop, speedRight, speedBottom);
        }
    }

    @Override
    public void show() {
        // Each call flips the flag and applies one visibility to all four views, so they change
        // together.
        controlsVisible = !controlsVisible;
        int visibility = controlsVisible ? VISIBLE : GONE;
        indicatorLayout.setVisibility(visibility);
        speedText.setVisibility(visibility);
        verticalMenu.setVisibility(visibility);
        menuContainer.setVisibility(visibility);
    }
}
