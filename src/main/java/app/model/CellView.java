package app.model;

import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;

/**
 * One cell of a grid page: its container layout and the player shown in it.
 */
public class CellView {
    private final RelativeLayout layout;
    private final PlayerCore player;

    public CellView(RelativeLayout layout, PlayerCore player) {
        this.layout = layout;
        this.player = player;
    }
}
