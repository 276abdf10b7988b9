package app.listener;

/**
 * Told when an action is picked in a list row: its label and the row's item.
 */
public interface SelectCallback {
    void onSelect(String value, Object item);
}
