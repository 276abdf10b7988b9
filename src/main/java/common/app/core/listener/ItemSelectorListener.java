package common.app.core.listener;

/**
 * Told how many items are selected and which ones.
 */
public interface ItemSelectorListener {
    void onSelectionChanged(int count, Object data);
}
