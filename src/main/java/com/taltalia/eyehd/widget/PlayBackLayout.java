/*
 * Playback layout whose window grid toggles the controls. After inflation it finds the menu
 * container, scale panel, scale button and grid by id and registers itself as the grid's
 * HideOrShowListener. Each show call from the grid then flips all three controls between VISIBLE
 * and GONE.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import lib.core.app.listener.HideOrShowListener;

import com.taltalia.eyehd.widget.playwindow.PagedDragDropGrid;
import com.spcprocloudhd.eyehd.R;

public class PlayBackLayout extends RelativeLayout implements HideOrShowListener {

    /**
     * Starts true, so the first show call hides the controls and the second brings them back.
     */
    private boolean controlsVisible = true;
    private ViewGroup menuContainer;
    private ScalePanel scalePanel;
    private PagedDragDropGrid windowGrid;
    private Button scaleAdjustButton;

    public PlayBackLayout(Context context) {
        super(context);
    }

    public PlayBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must be in the inflated layout. A missing grid throws NullPointerException at
        // the next line, and a missing control fails later in show.
        menuContainer = (ViewGroup) findViewById(R.id.menu_layout_container);
        scalePanel = (ScalePanel) findViewById(R.id.scalePanel);
        scaleAdjustButton = (Button) findViewById(R.id.scaleAdjustBtn);
        windowGrid = (PagedDragDropGrid) findViewById(R.id.gv_windows);
        windowGrid.setHideOrShowListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void show() {
        // Toggles despite its name: each call flips the flag and applies the result to all three
        // controls, so they change together.
        controlsVisible = !controlsVisible;
        int visibility = controlsVisible ? VISIBLE : GONE;
        menuContainer.setVisibility(visibility);
        scalePanel.setVisibility(visibility);
        scaleAdjustButton.setVisibility(visibility);
    }

}
