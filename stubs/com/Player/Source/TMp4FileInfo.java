package com.Player.Source;

/**
 * Stand-in for the device SDK's MP4 file facts: the length in milliseconds.
 */
public class TMp4FileInfo {
    public int totaltime;
}
