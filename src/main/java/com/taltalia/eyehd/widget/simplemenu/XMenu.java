package com.taltalia.eyehd.widget.simplemenu;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.fragment.MenuFragment;

/**
 * Side menu sliding in from the left edge over the activity's content, holding MenuFragment.
 * It is a quarter of the screen wide and starts closed.
 */
public class XMenu extends FrameLayout {
    private final int menuWidth;
    private boolean open;

    /**
     * Call after the activity's setContentView.
     */
    public XMenu(FragmentActivity activity) {
        super(activity);
        setId(R.id.side_menu);
        setBackgroundResource(R.color.rigth_menu_bg);
        menuWidth = activity.getResources().getDisplayMetrics().widthPixels / 4;
        setTranslationX(-menuWidth);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.side_menu, new MenuFragment()).commit();
    }

    public void toggle() {
        if (open) {
            hide();
        } else {
            open = true;
            bringToFront();
            animate().translationX(0);
        }
    }

    public void hide() {
        open = false;
        animate().translationX(-menuWidth);
    }
}
