package app.base.core.listener;

/**
 * Owner of the play cells' layouts; a play cell hands its add button clicks to it.
 */
public interface OnLayoutListener {
}
