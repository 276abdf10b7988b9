/*
 * Reads and writes the app's settings in one private SharedPreferences file, "app_settings", each
 * value under a fixed key or a key built from a name, with a default returned when the key is
 * absent. One shared instance is kept, built on the application context, and getInstance(Context)
 * replaces it when handed a different application object. Every setter goes through putString,
 * putBoolean or putInt, which commit at once. Passwords pass through KeyStoreCrypto on the way in
 * and out. Lists and maps go through serialize and deserialize, and per-view and per-group values
 * use a prefix followed by the name.
 */
package com.taltalia.eyehd.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.getui.demo.d_2;
import com.taltalia.eyehd.app.AndroidApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * The app's settings, kept in SharedPreferences of the application. Passwords are stored
 * AES-encrypted through KeyStoreCrypto; lists and maps are stored as the Base64 text of their
 * Java serialisation ({@link #serialize}).
 */
public class AppSettings {
    /**
     * The single shared instance, read and replaced only inside the synchronized
     * getInstance(Context).
     */
    private static AppSettings instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The settings of the application that context belongs to. */
    public static synchronized AppSettings getInstance(Context context) {
        // Keeping the application context rather than the caller's keeps an activity from being
        // held by the static instance. The identity check rebuilds the instance only when the
        // application object itself differs.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    /** The settings of the running application. */
    public static AppSettings getInstance() {
        return getInstance(AndroidApplication.getInstance());
    }

    private void putString(String key, String value) {
        // commit writes synchronously on the calling thread, so a setter returns only after the
        // value is stored. Its boolean result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    // ---- account ----

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    /** The remembered account password. */
    public String getPassword() {
        // The stored text is whatever encryptAes produced, so a value put under "password" by any
        // other path would not read back through this getter.
        return KeyStoreCrypto.decryptAes(prefs.getString("password", ""));
    }

    public void setPassword(String password) {
        putString("password", KeyStoreCrypto.encryptAes(password));
    }

    /** The name of the last login: an account, or the guest's name after a guest login. */
    public String getLoginUsername() {
        return prefs.getString("loginUsername", "");
    }

    public void setLoginUsername(String username) {
        putString("loginUsername", username);
    }

    public boolean isRememberPassword() {
        return prefs.getBoolean("rememberPassword", false);
    }

    public void setRememberPassword(boolean remember) {
        putBoolean("rememberPassword", remember);
    }

    public boolean isAutoLogin() {
        return prefs.getBoolean("autoLogin", false);
    }

    public void setAutoLogin(boolean autoLogin) {
        putBoolean("autoLogin", autoLogin);
    }

    /** Set on logout: the login screen must not log in by itself. */
    public boolean isLoginRequired() {
        return prefs.getBoolean("loginRequired", false);
    }

    public void setLoginRequired(boolean required) {
        putBoolean("loginRequired", required);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("loggedIn", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("loggedIn", loggedIn);
    }

    public void setSessionActive(boolean active) {
        putBoolean("sessionActive", active);
    }

    /** Guest login (no account): the login, and the app, work locally without the server. */
    public boolean isLocalLogin() {
        // The key is "noLoginUser", not a name matching this getter; setNoLoginUser writes the
        // same key.
        return prefs.getBoolean("noLoginUser", false);
    }

    public void setNoLoginUser(boolean guest) {
        putBoolean("noLoginUser", guest);
    }

    /** This installation's id, made once. */
    public String getUniqueId() {
        String id = prefs.getString("uniqueId", null);
        // On the first call a random UUID is made and stored, and later calls return that stored
        // value. The id therefore lasts until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString("uniqueId", id);
        }
        return id;
    }

    /** The push client's id, which alarm push settings name as this phone's address. */
    public String getPushToken() {
        // Read from the push client's field and not from prefs, so nothing is stored under a key
        // here.
        return d_2.a;
    }

    /** The RSA-encrypted AES key of KeyStoreCrypto; "0" until made. */
    public String getEncryptedAesKey() {
        return prefs.getString("encryptedAesKey", "0");
    }

    public void setEncryptedAesKey(String key) {
        putString("encryptedAesKey", key);
    }

    // ---- app lock ----

    public boolean isPassProtectEnabled() {
        return prefs.getBoolean("passProtectEnabled", false);
    }

    public void setPassProtectEnabled(boolean enabled) {
        putBoolean("passProtectEnabled", enabled);
    }

    /** The app-lock password (not the account password). */
    public String getPassProtectPassword() {
        return KeyStoreCrypto.decryptAes(prefs.getString("passProtectPassword", ""));
    }

    public void setPassProtectPassword(String password) {
        putString("passProtectPassword", KeyStoreCrypto.encryptAes(password));
    }

    public void setPasswordChanged(boolean changed) {
        putBoolean("passwordChanged", changed);
    }

    // ---- app ----

    public boolean isGuideShown() {
        return prefs.getBoolean("guideShown", false);
    }

    public void setGuideShown(boolean shown) {
        putBoolean("guideShown", shown);
    }

    public boolean isNeverPromptMobile() {
        return prefs.getBoolean("neverPromptMobile", false);
    }

    public void setNeverPromptMobile(boolean never) {
        putBoolean("neverPromptMobile", never);
    }

    public boolean isVibrationOn() {
        // Vibration and sound default to on, unlike the other flags, which default to off.
        return prefs.getBoolean("vibrationOn", true);
    }

    public void setVibrationOn(boolean on) {
        putBoolean("vibrationOn", on);
    }

    public boolean isSoundOn() {
        return prefs.getBoolean("soundOn", true);
    }

    public void setSoundOn(boolean on) {
        putBoolean("soundOn", on);
    }

    public boolean isNoDisturb() {
        return prefs.getBoolean("noDisturb", false);
    }

    public void setNoDisturb(boolean noDisturb) {
        putBoolean("noDisturb", noDisturb);
    }

    public int getPtzSpeed() {
        // 5 is the speed used until the user picks one.
        return prefs.getInt("ptzSpeed", 5);
    }

    public void setPtzSpeed(int speed) {
        putInt("ptzSpeed", speed);
    }

    public void setPtzDelay(int delay) {
        putInt("ptzDelay", delay);
    }

    public void setVideoPath(String path) {
        putString("videoPath", path);
    }

    public void setImagePath(String path) {
        putString("imagePath", path);
    }

    public boolean isDemoNeeded() {
        return prefs.getBoolean("demoNeeded", false);
    }

    // ---- version update ----

    public boolean hasNewVersion() {
        return prefs.getBoolean("hasNewVersion", false);
    }

    public void setHasNewVersion(boolean hasNew) {
        putBoolean("hasNewVersion", hasNew);
    }

    public String getLatestVersion() {
        return prefs.getString("latestVersion", "");
    }

    public void setLatestVersion(String version) {
        putString("latestVersion", version);
    }

    public String getVersionName() {
        return prefs.getString("versionName", "");
    }

    public void setVersionName(String value) {
        putString("versionName", value);
    }

    public String getReleaseTime() {
        return prefs.getString("releaseTime", "");
    }

    public void setReleaseTime(String value) {
        putString("releaseTime", value);
    }

    public String getApkSize() {
        return prefs.getString("apkSize", "");
    }

    public void setApkSize(String value) {
        putString("apkSize", value);
    }

    public String getUpdateDescription() {
        return prefs.getString("updateDescription", "");
    }

    public void setUpdateDescription(String value) {
        putString("updateDescription", value);
    }

    // ---- preview layout, saved views and groups ----

    /** Base64 text of the Java serialisation of value; null if it cannot be serialised. */
    public String serialize(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The value and every object it references must be Serializable. Otherwise writeObject
            // throws NotSerializableException, an IOException, and the method returns null.
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the text on one line, and deserialize decodes with the same flag, so
            // the text round-trips.
            return Base64Codec.encode(bytes.toByteArray());
        } catch (IOException e) {
            Logger.error("serialize: " + e);
            return null;
        }
    }

    /** The object of {@link #serialize} text; null for null, "" or unreadable text. */
    public Object deserialize(String text) {
        // A missing key reaches here as null, and an emptied value as "". Both yield null without
        // touching the decoder.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // IllegalArgumentException is caught because android.util.Base64.decode throws it for
            // text that is not valid Base64.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64Codec.decode(text)));
            try {
                // The class of the stored object must still exist under the same name, or
                // ClassNotFoundException makes the result null. The finally block closes the
                // stream whether this returns or throws.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Logger.error("deserialize: " + e);
            return null;
        }
    }

    /** The object stored under key, or null. */
    public Object readObject(String key) {
        // Pairs with the key getters below; for example, readObject(devicesKey()) returns what
        // saveDevices stored, or null.
        return deserialize(prefs.getString(key, null));
    }

    public boolean isAutoPlay() {
        return prefs.getBoolean("autoPlay", false);
    }

    public void saveAutoPlay(boolean autoPlay) {
        putBoolean("autoPlay", autoPlay);
    }

    public int getWindowCount() {
        return prefs.getInt("windowCount", 0);
    }

    public void saveWindowCount(int count) {
        putInt("windowCount", count);
    }

    public String channelStatesKey() {
        // The key getters let readers use readObject with exactly the key the matching save method
        // writes.
        return "channelStates";
    }

    public void saveChannelStates(String data) {
        putString(channelStatesKey(), data);
    }

    public String devicesKey() {
        return "devices";
    }

    public void saveDevices(String data) {
        putString(devicesKey(), data);
    }

    /** Key of the devices of the saved view name. */
    public String devicesKeyFor(String name) {
        // For example, the name "Home" gives "devices_Home". Names are used as given, so two views
        // with the same name share one entry.
        return "devices_" + name;
    }

    public void saveFavorites(String data, String name) {
        putString(devicesKeyFor(name), data);
    }

    public boolean readAutoPlay(String name) {
        // Per-view keys ("autoPlay_" + name, "windowCount_" + name) are separate from the global
        // "autoPlay" and "windowCount" read by the overloads above. They default to false and 0.
        return prefs.getBoolean("autoPlay_" + name, false);
    }

    public void saveAutoPlay(boolean autoPlay, String name) {
        putBoolean("autoPlay_" + name, autoPlay);
    }

    public int readWindowCount(String name) {
        return prefs.getInt("windowCount_" + name, 0);
    }

    public void saveWindowCount(int count, String name) {
        putInt("windowCount_" + name, count);
    }

    /** The serialised list of saved view names. */
    public String getPictureNames() {
        // Null when no view was ever saved, which deserialize also turns into null.
        return prefs.getString("pictureNames", null);
    }

    public void setPictureNames(String data) {
        putString("pictureNames", data);
    }

    public String getGroupListKey() {
        // The list of groups is stored under "groups", and each group's own data under
        // getGroupKey(name).
        return "groups";
    }

    public void saveGroupList(String data) {
        putString(getGroupListKey(), data);
    }

    public String getGroupKey(String name) {
        // For example, the group "Office" is stored under "group_Office". As with views, a
        // repeated name overwrites the earlier entry.
        return "group_" + name;
    }

    public void saveGroup(String data, String name) {
        putString(getGroupKey(name), data);
    }
}
