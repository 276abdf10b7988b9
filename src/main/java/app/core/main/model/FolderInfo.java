package app.core.main.model;

/**
 * A favourites folder of channels.
 */
public class FolderInfo {
    private final String name;

    public FolderInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
