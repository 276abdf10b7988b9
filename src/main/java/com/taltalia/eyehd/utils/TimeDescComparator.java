package com.taltalia.eyehd.utils;

import java.io.File;
import java.util.Comparator;

import app.core.base.model.ImageFile;

/**
 * Orders media files newest first: by day, then by the "yyyyMMddHHmmssSSS" time stamp of the file name.
 */
public class TimeDescComparator implements Comparator<ImageFile> {
    @Override
    public int compare(ImageFile a, ImageFile b) {
        int byDay = b.getTime().compareTo(a.getTime());
        if (byDay != 0) {
            return byDay;
        }
        return new File(b.getPath()).getName().compareTo(new File(a.getPath()).getName());
    }
}
