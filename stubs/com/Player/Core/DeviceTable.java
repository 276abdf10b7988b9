package com.Player.Core;

import com.Player.Source.Date_Time;
import com.Player.Source.LogOut;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the recorders and cameras themselves: the devices that the device SDK stand-in
 * reaches, one row each. Port 0 = reached by serial id, else by address and port. Recordings: the
 * daily spans ("from-to", whole hours) for which the device holds recordings, one file an hour.
 * Light: "-" = none, else the mode every channel's light starts in. Alarm outputs: name:flags
 * pairs. Light and outputs change while the app runs; the table itself stays as written.
 */
public final class DeviceTable {
    private static final String[][] ROWS = {
            // id or address, port, user, password, channels, recordings, light, alarm outputs
            {"SN4CH0001", "0", "admin", "1234", "4", "0-24", "auto", "Siren:1;Gate:0"},
            {"127.0.0.1", "5800", "admin", "admin", "8", "8-12,14-18", "-", ""},
            {"SN1CH0002", "0", "admin", "", "1", "0-6,18-24", "off", ""},
            {"127.0.0.1", "5813", "admin", "", "10", "0-24", "-", "Alarm:0"},
    };
    private static final String[] LIGHT_MODES = {"off", "manual", "auto"};
    private static final List<Device> DEVICES = new ArrayList<>();

    static {
        for (String[] row : ROWS) {
            DEVICES.add(new Device(row));
        }
    }

    private DeviceTable() {
    }

    public static Device find(String id, int port) {
        for (Device device : DEVICES) {
            if (device.id.equals(id) && device.port == port) {
                return device;
            }
        }
        return null;
    }

    /** The devices reached by address, as the LAN search finds them. */
    static List<TDevNodeInfor> lan() {
        List<TDevNodeInfor> found = new ArrayList<>();
        for (Device device : DEVICES) {
            if (device.port != 0) {
                TDevNodeInfor node = new TDevNodeInfor();
                node.sDevId = device.id;
                node.iDevPort = device.port;
                node.iDevChNum = device.channels;
                found.add(node);
            }
        }
        return found;
    }

    /**
     * Opens a connection string of PlayerClient.connecParams: state 2 when it names a channel of a
     * device here with its user and password, -101 for a wrong user or password, 3 otherwise.
     */
    static Link open(String connecParams) {
        Link link = new Link();
        link.state = 3;
        String[] p = String.valueOf(connecParams).split(":", 5);
        try {
            link.device = find(p[0], Integer.parseInt(p[1]));
            link.channel = Integer.parseInt(p[2]);
            int channels = link.device == null ? -1 : link.device.login(p[3], p[4]);
            link.state = channels == -101 ? -101 : link.channel >= 0 && link.channel < channels ? 2 : 3;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            LogOut.log("bad connection string " + connecParams);
        }
        return link;
    }

    static final class Link {
        Device device;
        int channel;
        int state;
    }

    public static final class Device {
        final String id;
        final int port;
        final int channels;
        private final String user, password;
        private final int[][] hours;
        /** Light mode of each channel, null when the device has no light; 4 setting bytes each. */
        private final int[] lights;
        private final byte[][] lightSettings;
        private final String[] outputNames;
        private final int[] outputFlags;

        Device(String[] row) {
            id = row[0];
            port = Integer.parseInt(row[1]);
            user = row[2];
            password = row[3];
            channels = Integer.parseInt(row[4]);
            String[] spans = row[5].isEmpty() ? new String[0] : row[5].split(",");
            hours = new int[spans.length][];
            for (int i = 0; i < spans.length; i++) {
                String[] span = spans[i].split("-");
                hours[i] = new int[]{Integer.parseInt(span[0]), Integer.parseInt(span[1])};
            }
            lights = row[6].equals("-") ? null : new int[channels];
            if (lights != null) {
                Arrays.fill(lights, Arrays.asList(LIGHT_MODES).indexOf(row[6]));
            }
            lightSettings = new byte[channels][4];
            String[] outputs = row[7].isEmpty() ? new String[0] : row[7].split(";");
            outputNames = new String[outputs.length];
            outputFlags = new int[outputs.length];
            for (int i = 0; i < outputs.length; i++) {
                String[] output = outputs[i].split(":");
                outputNames[i] = output[0];
                outputFlags[i] = Integer.parseInt(output[1]);
            }
        }

        /** The channel count, or -101 when user or password is wrong. */
        public int login(String user, String password) {
            return this.user.equals(user) && this.password.equals(password) ? channels : -101;
        }

        /**
         * Recordings of a channel from start to end (none after now), one file an hour, in time
         * order; type 1 (on schedule) is the only kind the devices record.
         */
        List<TVideoFile> recordings(String connecParams, long start, long end, int type) {
            List<TVideoFile> files = new ArrayList<>();
            end = Math.min(end, System.currentTimeMillis());
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(start);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            for (; (type & 1) != 0 && day.getTimeInMillis() < end; day.add(Calendar.DAY_OF_MONTH, 1)) {
                for (int[] span : hours) {
                    for (int hour = span[0]; hour < span[1]; hour++) {
                        Calendar from = (Calendar) day.clone();
                        from.set(Calendar.HOUR_OF_DAY, hour);
                        long fileStart = Math.max(start, from.getTimeInMillis());
                        long fileEnd = Math.min(end, from.getTimeInMillis() + 3600000L);
                        if (fileStart < fileEnd) {
                            TVideoFile file = new TVideoFile();
                            file.connecParams = connecParams;
                            file.fileType = 1;
                            file.start = new Date_Time(fileStart);
                            file.end = new Date_Time(fileEnd);
                            files.add(file);
                        }
                    }
                }
            }
            return files;
        }

        /**
         * Answers the custom commands: 1952 capabilities (bit 0 light, bit 1 alarm outputs, as a
         * 4-byte little-endian int); 1954 reads and 1953 sets the light of the channel in byte 5
         * (byte 0 mode, bytes 1-4 its settings); 1956 lists and 1955 sets the alarm outputs, 84
         * bytes each (byte 0 index, bytes 2-3 flags little-endian, bytes 4-67 the name). Null when
         * the device cannot answer.
         */
        synchronized byte[] custom(int command, byte[] data) {
            switch (command) {
                case 1952:
                    return new byte[]{(byte) ((lights == null ? 0 : 1) | (outputNames.length == 0 ? 0 : 2)), 0, 0, 0};
                case 1953:
                    if (!isLightRequest(data) || data[0] < 0 || data[0] >= LIGHT_MODES.length) {
                        return null;
                    }
                    lights[data[5]] = data[0];
                    System.arraycopy(data, 1, lightSettings[data[5]], 0, 4);
                    return light(data[5]);
                case 1954:
                    return isLightRequest(data) ? light(data[5]) : null;
                case 1955:
                    if (data == null || data.length < 4 || data[0] < 0 || data[0] >= outputNames.length) {
                        return null;
                    }
                    outputFlags[data[0]] = (data[3] & 0xff) << 8 | (data[2] & 0xff);
                    return output(data[0]);
                case 1956:
                    if (outputNames.length == 0) {
                        return null;
                    }
                    byte[] all = new byte[84 * outputNames.length];
                    for (int i = 0; i < outputNames.length; i++) {
                        System.arraycopy(output(i), 0, all, 84 * i, 84);
                    }
                    return all;
                default:
                    return null;
            }
        }

        private boolean isLightRequest(byte[] data) {
            return lights != null && data != null && data.length > 5 && data[5] >= 0 && data[5] < channels;
        }

        private byte[] light(int channel) {
            byte[] record = new byte[20];
            record[0] = (byte) lights[channel];
            System.arraycopy(lightSettings[channel], 0, record, 1, 4);
            record[5] = (byte) channel;
            return record;
        }

        private byte[] output(int index) {
            byte[] record = new byte[84];
            record[0] = (byte) index;
            record[2] = (byte) outputFlags[index];
            record[3] = (byte) (outputFlags[index] >> 8);
            byte[] name = outputNames[index].getBytes();
            System.arraycopy(name, 0, record, 4, Math.min(name.length, 63));
            return record;
        }
    }
}
