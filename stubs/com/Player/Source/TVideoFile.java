package com.Player.Source;

/**
 * Stand-in for the device SDK's record of one recording on a device: the channel's connection
 * string it was found with, its type (1 = recorded on schedule) and its start and end.
 */
public class TVideoFile {
    public String connecParams;
    public int fileType;
    public Date_Time start, end;
}
