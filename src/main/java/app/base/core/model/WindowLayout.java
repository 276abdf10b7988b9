package app.base.core.model;

/**
 * A paged window grid, seen from one of its cells.
 */
public interface WindowLayout {
    /** Windows per page (1, 4, 9, 16 ...). */
    int getPageSize();
}
