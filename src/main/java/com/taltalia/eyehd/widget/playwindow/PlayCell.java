/*
 * A RelativeLayout cell for one play window. bindView takes the preview image and record icon from
 * a recycled holder, or creates a new preview. It sizes the preview with applyLayoutSize from the
 * window's page size and the screen state, and stores the smaller side in the shared
 * AppState.cellMinSize. setPlayerCore(null) then adds a centred add button sized from that value,
 * and its clicks reach a BaseWindowFragment listener with the window index. setWindow must come
 * before bindView, and bindView before setPlayerCore, because they use window and playContainer.
 * setPosition should come before setPlayerCore so the button carries the right index.
 */
package com.taltalia.eyehd.widget.playwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.common.AppState;
import app.base.core.listener.OnLayoutListener;
import app.base.core.model.WindowLayout;
import app.model.WindowPosition;

import com.Player.Core.PlayerCore;
import com.taltalia.eyehd.fragment.BaseWindowFragment;
import com.taltalia.eyehd.utils.DensityUtils;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.image.MyImageView;
import com.spcprocloudhd.eyehd.R;

public class PlayCell extends RelativeLayout {
    private MyImageView previewImage;
    private ImageView addButton;

    private WindowPosition position;
    private int windowIndex;
    private WindowLayout window;
    private PlayerCore player;

    /**
     * In dp; applyLayoutSize converts it to pixels and subtracts it from the preview height.
     */
    private int spacing = 20;
    /**
     * In raw pixels; it is not scaled by density.
     */
    private int gap = 4;
    private RelativeLayout playContainer;

    /**
     * Add-button clicks act only when this listener is a BaseWindowFragment.
     */
    private OnLayoutListener layoutListener;

    public RelativeLayout getPlayContainer() {
        return playContainer;
    }

    public PlayerCore getPlayerCore() {
        return player;
    }

    public WindowPosition getPosition() {
        return position;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        layoutListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public PlayCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * AppState.cellMinSize holds the value from the most recent bindView of any cell, so the
     * button takes its size from that cell.
     */
    public void setPlayerCore(PlayerCore player) {
        this.player = player;
        if (player == null)
            addAddButton(AppState.cellMinSize);
    }

    /**
     * windowIndex is taken from the position here and becomes the add button's tag.
     */
    public void setPosition(WindowPosition position) {
        this.position = position;
        windowIndex = position.windowIndex;

        // Only the cell at AppState.currentWindow gets the selected colour.
        if (AppState.currentWindow.equals(position))
            setBackgroundColor(getContext().getResources()
                    .getColor(R.color.window_selected));
        else
            setBackgroundColor(getContext().getResources()
                    .getColor(R.color.window_unselected));
    }

    public void setWindow(WindowLayout window)
    {
        this.window = window ;
    }

    private void addAddButton(int cellMinSize) {
        addButton = new ImageView(getContext());
        styleAddButton(addButton, cellMinSize);
        // The tag keeps the index from the moment the button is created, so a later setPosition
        // does not change what a click reports.
        addButton.setTag(windowIndex);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutListener != null) {
                    if (layoutListener instanceof BaseWindowFragment) {
                        int windowIndex = (Integer) v.getTag();
                        ((BaseWindowFragment) layoutListener).onAddButtonClick(windowIndex);
                    }
                }
            }
        });
        playContainer.addView(addButton);
    }

    /**
     * The holder's children are looked up first and then detached with removeAllViews, because a
     * view that still has a parent cannot be added to playContainer. If there is no holder or no
     * preview in it, a previewImage kept from an earlier bind is reused, or a new one is created.
     */
    public void bindView(RelativeLayout windowHolder, RelativeLayout playContainer) {
        this.playContainer = playContainer;
        ImageView recIcon = null;
        if (windowHolder != null) {
            previewImage = (MyImageView) windowHolder
                    .findViewById(R.id.preview_image_id);
            recIcon = (ImageView) windowHolder
                    .findViewById(R.id.record_icon);
            windowHolder.removeAllViews();
        }
        if (previewImage == null) {
            previewImage = new MyImageView(getContext());
            previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
            previewImage.setBackgroundColor(getContext().getResources()
                    .getColor(R.color.black));
            previewImage.setId(R.id.preview_image_id);
        }

        int cellMinSize = applyLayoutSize(
                playContainer, previewImage);
        AppState.cellMinSize = cellMinSize;
        this.playContainer.addView(previewImage);
        if (recIcon != null)
            this.playContainer.addView(recIcon);
    }

    /**
     * ratio is the square root of the page size, truncated: 4 or 6 windows give 2, and 9 give 3. A
     * page size of 0 gives ratio 0, and the integer division throws ArithmeticException.
     * playContainer's parent must be a RelativeLayout with an R.id.titlebars child, and both
     * layout params must be RelativeLayout.LayoutParams.
     */
    public int applyLayoutSize(RelativeLayout playContainer,
                               ImageView imageView) {

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        int windowCount = window.getPageSize();
        int ratio = (int) Math.sqrt(windowCount);

        ViewGroup title = ((RelativeLayout) playContainer.getParent())
                .findViewById(R.id.titlebars);

        LayoutParams titleLayoutPram = (LayoutParams) title
                .getLayoutParams();

        int dip = DensityUtils.dpToPx(getContext(),
                spacing);

        int titleWidth = AppState.screenWidth / ratio
                - gap;

        titleLayoutPram.width = titleWidth;
        title.setLayoutParams(titleLayoutPram);

        LayoutParams bodyLayoutPram = (LayoutParams) playContainer
                .getLayoutParams();

        // Portrait is checked first, then full screen, then playback, then the default. Portrait
        // example: screen width 1080, ratio 2, and 20 dp at density 2 (40 px) give a height of 540
        // - 4 - 40 = 496.
        if (CommonUtils.isPortrait(getContext())) {
            imageViewParams.width = LayoutParams.MATCH_PARENT;
            imageViewParams.height = AppState.screenWidth / ratio - gap - dip;
        } else if (AppState.isFullScreen) {
            imageViewParams.width = AppState.screenWidth / ratio + gap;
            imageViewParams.height = AppState.screenHeight / ratio - dip;
        } else if (AppState.playbackMode) {
            imageViewParams.width = AppState.screenWidth / ratio - gap;
            imageViewParams.height = (int) (AppState.screenHeight * 0.73 / ratio - gap - dip);
        } else {
            imageViewParams.width = AppState.screenWidth / ratio;
            imageViewParams.height = (int) (AppState.screenHeight * 0.875 / ratio + gap / 2 - dip);
        }

        // The container gets the image's height so the cell body fits the preview exactly.
        bodyLayoutPram.height = imageViewParams.height;
        playContainer.setLayoutParams(bodyLayoutPram);

        // In portrait the width is MATCH_PARENT, the cell's width, which the title's width gives.
        int cellMinSize = Math.min(imageViewParams.width == LayoutParams.MATCH_PARENT
                ? titleWidth : imageViewParams.width, imageViewParams.height);

        // These repeat the settings from bindView so that a preview reused from a holder gets them
        // too.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(getContext().getResources().getColor(R.color.black));
        imageView.setId(R.id.preview_image_id);
        imageView.setLayoutParams(imageViewParams);

        return cellMinSize;
    }

    /**
     * The button side is a third of cellMinSize: 496 gives 165. A single-window page halves it to
     * 82.
     */
    public void styleAddButton(ImageView button, int cellMinSize) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        int addButtonSize = cellMinSize / 3;
        layoutParams.width = addButtonSize;
        layoutParams.height = addButtonSize;
        if (window.getPageSize() == 1) {
            layoutParams.width /= 2;
            layoutParams.height /= 2;
        }
        layoutParams.addRule(CENTER_IN_PARENT);

        button.setImageResource(R.drawable.selector_btn_addcam2);
        button.setId(R.id.adddeviceid);
        button.setLayoutParams(layoutParams);
    }
}
