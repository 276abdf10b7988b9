package app.model;

/**
 * Browsing versus multi-select editing of the alarm and file lists.
 */
public enum AlarmMode {
    Normal, Edit
}
