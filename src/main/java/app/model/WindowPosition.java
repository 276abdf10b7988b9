/*
 * A mutable record of where a play window sits, compared and hashed by its page, its index within
 * the page and its absolute index together.
 */
package app.model;

/**
 * Where a play window is: its page, its index within the page and its absolute index.
 */
public class WindowPosition {
    public int pageIndex;
    public int windowIndex;
    public int position;

    public WindowPosition(int pageIndex, int windowIndex, int position) {
        set(pageIndex, windowIndex, position);
    }

    /**
     * Changes the fields in place, which also changes the hash of a position already stored in a
     * hashed collection.
     */
    public void set(int pageIndex, int windowIndex, int position) {
        this.pageIndex = pageIndex;
        this.windowIndex = windowIndex;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WindowPosition)) {
            return false;
        }
        WindowPosition other = (WindowPosition) o;
        return pageIndex == other.pageIndex && windowIndex == other.windowIndex && position == other.position;
    }

    @Override
    public int hashCode() {
        // Base-31 combination of all three fields: page 1, window 2, position 6 gives
        // (1*31+2)*31+6 = 1029.
        return (pageIndex * 31 + windowIndex) * 31 + position;
    }
}
