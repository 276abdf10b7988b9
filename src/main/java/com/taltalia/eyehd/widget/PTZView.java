/*
 * Draws up to eight animated arrow images around the edges and corners of a RelativeLayout, one
 * for each Direction value. Both constructors run initViews. It creates the eight ImageViews,
 * gives each a drawable background, sizes them from AppState.x, anchors each to its edge or corner
 * and adds them hidden. Callers then use show and hide per direction, or hideAll. Both look up the
 * arrow's background through getFrameAnimation, so an arrow's frame animation runs only while that
 * arrow is visible.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.common.AppState;

import com.spcprocloudhd.eyehd.R;

public class PTZView extends RelativeLayout {

    /**
     * One value per arrow. Every method here switches over all eight, so a new value needs a case
     * in show, hide and getFrameAnimation; otherwise it falls to the empty default and nothing
     * happens.
     */
    public enum Direction {
        Left,
        Top,
        Right,
        Bottom,
        LeftUp,
        RightUp,
        LeftDown,
        RightDown
    }

    /**
     * The eight arrows are created once in initViews and never replaced; show, hide and
     * getFrameAnimation reach them only through their switches.
     */
    private ImageView topView, leftUpView, leftView;
    private ImageView rightView, leftDownView, rightDownView;
    private ImageView bottomView, rightUpView;

    /**
     * Must run before any other method, since the others dereference these fields; both
     * constructors call it right after super.
     */
    private void initViews() {
        // Every arrow is a square one tenth of screenWidth on a side. For example, a screenWidth of
        // 1280 gives 128 by 128 px.
        final int screenWidth = AppState.x;
        leftView = new ImageView(getContext());
        topView = new ImageView(getContext());
        rightView = new ImageView(getContext());
        bottomView = new ImageView(getContext());

        leftUpView = new ImageView(getContext());
        leftDownView = new ImageView(getContext());
        rightUpView = new ImageView(getContext());
        rightDownView = new ImageView(getContext());

        leftView.setBackgroundResource(R.drawable.ptz_left);
        topView.setBackgroundResource(R.drawable.ptz_up);
        rightView.setBackgroundResource(R.drawable.ptz_right);
        bottomView.setBackgroundResource(R.drawable.ptz_down);

        leftUpView.setBackgroundResource(R.drawable.ptz_left_up);
        leftDownView.setBackgroundResource(R.drawable.ptz_left_down);
        rightUpView.setBackgroundResource(R.drawable.ptz_right_up);
        rightDownView.setBackgroundResource(R.drawable.ptz_rightdown);

        // Edge arrows are centred on their free axis. With a 1280-wide screen and a 720-high view,
        // the left arrow's top lands at (720 - 128) / 2 = 296.
        LayoutParams leftParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        LayoutParams topParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        LayoutParams rightParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // addRule with no value is the same as passing TRUE, so the right arrow is centred
        // vertically just like the left one.
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);

        LayoutParams bottomParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // Corner arrows combine two parent-edge rules, so each sits flush in its corner at the
        // same size as the edge arrows.
        LayoutParams leftUpParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        leftUpParams.addRule(ALIGN_PARENT_TOP);
        leftUpParams.addRule(ALIGN_PARENT_LEFT, TRUE);

        LayoutParams rightUpParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        rightUpParams.addRule(ALIGN_PARENT_TOP);
        rightUpParams.addRule(ALIGN_PARENT_RIGHT, TRUE);

        LayoutParams leftDownParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        leftDownParams.addRule(ALIGN_PARENT_BOTTOM);
        leftDownParams.addRule(ALIGN_PARENT_LEFT, TRUE);

        LayoutParams rightDownParams = new LayoutParams(screenWidth / 10, screenWidth / 10);
        rightDownParams.addRule(ALIGN_PARENT_BOTTOM);
        rightDownParams.addRule(ALIGN_PARENT_RIGHT, TRUE);

        // All arrows start GONE, so nothing shows until show is called for a direction.
        leftView.setVisibility(GONE);
        topView.setVisibility(GONE);
        rightView.setVisibility(GONE);
        bottomView.setVisibility(GONE);

        leftUpView.setVisibility(GONE);
        leftDownView.setVisibility(GONE);
        rightUpView.setVisibility(GONE);
        rightDownView.setVisibility(GONE);

        this.addView(leftView, leftParams);
        this.addView(topView, topParams);
        this.addView(rightView, rightParams);
        this.addView(bottomView, bottomParams);

        this.addView(leftUpView, leftUpParams);
        this.addView(rightUpView,rightUpParams);
        this.addView(leftDownView,leftDownParams);
        this.addView(rightDownView,rightDownParams);
    }

    /**
     * Constructor for creation from code. Like the XML constructor, it builds the arrows at once,
     * so show and hide work straight after construction.
     */
    public PTZView(Context context) {
        super(context);
        initViews();

    }

    /**
     * Calls hide once per direction, stopping and hiding each of the eight arrows. Calling it when
     * all are already hidden just sets GONE again.
     */
    public void hideAll() {

        hide(Direction.Left);
        hide(Direction.Top);
        hide(Direction.Right);
        hide(Direction.Bottom);

        hide(Direction.LeftUp);
        hide(Direction.RightUp);
        hide(Direction.LeftDown);
        hide(Direction.RightDown);
    }

    /**
     * Stops the arrow's frame animation before hiding it, so a hidden arrow does not keep cycling
     * frames; the isRunning check skips stop when it is already idle. A null direction throws
     * NullPointerException in getFrameAnimation's switch.
     */
    public void hide(Direction direction) {
        AnimationDrawable frameAnimationDrawable = getFrameAnimation(direction);
        if (frameAnimationDrawable != null && frameAnimationDrawable.isRunning()) {
            frameAnimationDrawable.stop();
        }
        switch (direction) {
            case Left:
                leftView.setVisibility(GONE);
                break;

            case Top:
                topView.setVisibility(GONE);
                break;

            case Right:
                rightView.setVisibility(GONE);
                break;

            case Bottom:
                bottomView.setVisibility(GONE);
                break;

            case LeftUp:
                leftUpView.setVisibility(GONE);
                break;

            case LeftDown:
                leftDownView.setVisibility(GONE);
                break;

            case RightUp:
                rightUpView.setVisibility(GONE);
                break;

            case RightDown:
                rightDownView.setVisibility(GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Casts the arrow's background to AnimationDrawable, so each ptz drawable has to be an
     * animation drawable or the cast throws ClassCastException. The default branch leaves the
     * result null, and both callers check for null before using it.
     */
    public AnimationDrawable getFrameAnimation(Direction direction) {
        AnimationDrawable frameAnimationDrawable = null;
        switch (direction) {
            case Left:
                // getBackground returns the drawable set by setBackgroundResource in initViews;
                // every case below reads its own arrow the same way.
                frameAnimationDrawable = (AnimationDrawable) leftView.getBackground();
                break;

            case Top:
                frameAnimationDrawable = (AnimationDrawable) topView.getBackground();
                break;

            case Right:
                frameAnimationDrawable = (AnimationDrawable) rightView.getBackground();
                break;

            case Bottom:
                frameAnimationDrawable = (AnimationDrawable) bottomView.getBackground();
                break;

            case LeftUp:
                frameAnimationDrawable = (AnimationDrawable) leftUpView.getBackground();
                break;

            case LeftDown:
                frameAnimationDrawable = (AnimationDrawable) leftDownView.getBackground();
                break;

            case RightUp:
                frameAnimationDrawable = (AnimationDrawable) rightUpView.getBackground();
                break;

            case RightDown:
                frameAnimationDrawable = (AnimationDrawable) rightDownView.getBackground();
                break;

            default:
                break;

        }
        return frameAnimationDrawable;
    }

    /**
     * Mirror of hide: starts the arrow's frame animation unless it is already running, so a second
     * show call does not restart it, then makes the arrow VISIBLE. Other arrows are left as they
     * are, so showing a second direction does not hide the first.
     */
    public void show(Direction direction) {
        AnimationDrawable frameAnimationDrawable = getFrameAnimation(direction);
        if (frameAnimationDrawable != null && !frameAnimationDrawable.isRunning()) {
            frameAnimationDrawable.start();
        }
        switch (direction) {
            case Left:
                leftView.setVisibility(VISIBLE);
                break;

            case Top:
                topView.setVisibility(VISIBLE);
                break;

            case Right:
                rightView.setVisibility(VISIBLE);
                break;

            case Bottom:
                bottomView.setVisibility(VISIBLE);
                break;

            case LeftUp:
                leftUpView.setVisibility(VISIBLE);
                break;

            case LeftDown:
                leftDownView.setVisibility(VISIBLE);
                break;

            case RightUp:
                rightUpView.setVisibility(VISIBLE);
                break;

            case RightDown:
                rightDownView.setVisibility(VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Constructor used when inflating from XML. The attributes go only to RelativeLayout, and the
     * arrows are built exactly as in the code-only constructor.
     */
    public PTZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
}
