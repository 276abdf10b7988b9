package app.core.base.model;

import java.io.Serializable;

/**
 * A picture or video that the app saved: its path, its day ("yyyy-MM-dd"), its type (0 picture, 1 video)
 * and the number of its day section in the file list.
 */
public class ImageFile implements Serializable {
    private String path;
    private String time;
    private int type;
    private int section;

    public ImageFile(String path, String time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
