/*
 * Wraps a SharedPreferences file with typed read and write calls. get returns one shared instance,
 * created on first call and bound to the ScanSettings file name in private mode; the public
 * constructor can open any other file separately. Each write commits synchronously before
 * returning.
 */
package com.welvirio.pdfscanner.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvirio.pdfscanner.config.ScanSettings;

public class PreferenceStore {
    public static final String PREFS_NAME = ScanSettings.prefName;
    private SharedPreferences prefs = null;
    private static PreferenceStore instance = null;

    public PreferenceStore(Context context, String name, int mode) {
        this.prefs = context.getSharedPreferences(name, mode);
    }

    /**
     * The first caller's context builds the instance, and later calls reuse it whatever context
     * they pass.
     */
    public static PreferenceStore get(Context context) {
        if (instance == null)
            instance = new PreferenceStore(context, PREFS_NAME, Context.MODE_PRIVATE);
        return instance;
    }

    public boolean readBoolean(String key, boolean default_value) {
        return this.prefs.getBoolean(key, default_value);
    }

    public int readInt(String key, int default_value) {
        return this.prefs.getInt(key, default_value);
    }

    public String readString(String key, String default_value) {
        // Returns default_value when the key is absent.
        return this.prefs.getString(key, default_value);
    }

    public int writeBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
        // The commit result is dropped; every write returns 0 whether it was saved or not.
        return 0;
    }

    public int writeInt(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        return 0;
    }

    public int writeString(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
        return 0;
    }
}
