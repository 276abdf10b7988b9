package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.main.model.FolderInfo;
import app.model.Device;

import com.taltalia.eyehd.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database: each user's favourite folders and the channels filed in them (a channel
 * is kept whole, serialised), and the ids of the alarm messages already read.
 */
public class ActivityCleanup extends SQLiteOpenHelper {
    private static ActivityCleanup instance;
    private final Context context;

    private ActivityCleanup(Context context) {
        super(context, "eyehd.db", null, 1);
        this.context = context;
    }

    public static synchronized ActivityCleanup getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ActivityCleanup(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE folder (user TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (user, name))");
        db.execSQL("CREATE TABLE channel (user TEXT NOT NULL, folder TEXT NOT NULL, device_id TEXT NOT NULL,"
                + " data TEXT NOT NULL, PRIMARY KEY (user, folder, device_id))");
        db.execSQL("CREATE TABLE read_alarm (alarm_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /** Opens the database again after cleanup closed it. */
    public void reset() {
        getWritableDatabase();
    }

    /** Closes the database; the next call opens it again. */
    public void cleanup() {
        close();
    }

    private String currentUser() {
        return AppSettings.getInstance(context).getUsername();
    }

    /** The current user's folders, oldest first. */
    public List<FolderInfo> getFolders() {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name FROM folder WHERE user = ? ORDER BY rowid", new String[]{currentUser()});
        try {
            while (cursor.moveToNext()) {
                folders.add(new FolderInfo(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /** Returns 0 when the current user already has a folder of that name, 1 when it was created. */
    public int addFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("user", currentUser());
        values.put("name", name);
        return getWritableDatabase().insertWithOnConflict("folder", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) == -1 ? 0 : 1;
    }

    /** Deletes the folder and the channels filed in it. */
    public void deleteFolder(String folder, String user) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("channel", "user = ? AND folder = ?", new String[]{user, folder});
        db.delete("folder", "user = ? AND name = ?", new String[]{user, folder});
    }

    /** Takes every channel of the current user out of the folder; the folder stays. */
    public void removeDeviceByName(String folderName) {
        getWritableDatabase().delete("channel", "user = ? AND folder = ?",
                new String[]{currentUser(), folderName});
    }

    /** Takes one channel of the current user out of its folder, or out of all folders when it names none. */
    public void removeDevice(Device device) {
        if (device.getFolderName() == null) {
            getWritableDatabase().delete("channel", "user = ? AND device_id = ?",
                    new String[]{currentUser(), device.getDeviceId()});
        } else {
            getWritableDatabase().delete("channel", "user = ? AND folder = ? AND device_id = ?",
                    new String[]{currentUser(), device.getFolderName(), device.getDeviceId()});
        }
    }

    /** Files the channels in the current user's folder, replacing a copy already there. */
    public void addDevices(List<Device> devices, String folder) {
        SQLiteDatabase db = getWritableDatabase();
        for (Device device : devices) {
            ContentValues values = new ContentValues();
            values.put("user", currentUser());
            values.put("folder", folder);
            values.put("device_id", device.getDeviceId());
            values.put("data", AppSettings.getInstance(context).serialize(device));
            db.insertWithOnConflict("channel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Refreshes the stored copies of a modified device's channels, in every folder of every user. */
    public void update(Device device) {
        if (device.getChild() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (Device channel : device.getChild()) {
            ContentValues values = new ContentValues();
            values.put("data", AppSettings.getInstance(context).serialize(channel));
            db.update("channel", values, "device_id = ?", new String[]{channel.getDeviceId()});
        }
    }

    /** Every channel the user filed, each carrying its folder name. */
    public List<Device> getDevicesByUser(String user) {
        return readChannels("user = ?", new String[]{user});
    }

    public List<Device> getFolderDevices(String user, String folder) {
        return readChannels("user = ? AND folder = ?", new String[]{user, folder});
    }

    private List<Device> readChannels(String where, String[] args) {
        List<Device> devices = new ArrayList<Device>();
        Cursor cursor = getReadableDatabase().query("channel", new String[]{"folder", "data"}, where, args,
                null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Device device = (Device) AppSettings.getInstance(context).deserialize(cursor.getString(1));
                device.setFolderName(cursor.getString(0));
                devices.add(device);
            }
        } finally {
            cursor.close();
        }
        return devices;
    }

    /** Returns the id when that alarm was already read, null otherwise. */
    public Object find(String alarmId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT alarm_id FROM read_alarm WHERE alarm_id = ?",
                new String[]{alarmId});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Marks the alarm as read. */
    public void record(String alarmId) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", alarmId);
        getWritableDatabase().insertWithOnConflict("read_alarm", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
