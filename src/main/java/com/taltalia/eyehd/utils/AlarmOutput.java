package com.taltalia.eyehd.utils;

/**
 * One alarm output (relay) of a device, as read from an 84-byte record of custom command 1956:
 * its index, its flag bits and its name.
 */
public class AlarmOutput {
    public int index;
    public int flags;
    private String name;

    public int getIndex() {
        return index;
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
