package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one grid page, in display order.
 */
public class PageInfo {
    private final List<CellView> cells = new ArrayList<CellView>();

    public void addCell(CellView cell) {
        cells.add(cell);
    }

    /** Moves the cell at from to index to, shifting the cells in between. */
    public void moveCell(int from, int to) {
        cells.add(to, cells.remove(from));
    }
}
