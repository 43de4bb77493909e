/*
 * Stores and reads boolean flags in a private SharedPreferences file. One Editor is created in the
 * constructor and reused, so each putFlag writes into it and saves at once. getFlag reads straight
 * from the preferences and returns false for a missing key.
 */
package com.norvirio.intruder.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class Analytics {

    private SharedPreferences.Editor editor;
    private Context context;
    private SharedPreferences prefs;

    public Analytics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.norvirio.intruder.analytics", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static final void commitEditor(SharedPreferences.Editor edit) {
        // commit writes synchronously; it is used below API level 9 because apply, which returns
        // at once, only exists from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            edit.commit();
        } else {
            edit.apply();  // runs in background
        }
    }

    private void saveChanges() {

        save();
    }

    public final void save() {
        commitEditor(editor);
    }

    public void putFlag(String key, boolean value) {

            editor.putBoolean(key, value);
            saveChanges();
    }

    public boolean getFlag(String key) {
        boolean value = false;
        if (prefs == null) {
            Log.e("Analytics", "Prefs is null");
        }
        if (key == null) {
            Log.e("Analytics", "key is null");
        }
        try {

            // Any exception from getBoolean leaves value false, including the ClassCastException
            // raised when the stored value is not a boolean.
            value = prefs.getBoolean(key, false);
        } catch (Exception e) {
            Log.e("", "Exception in getBoolean", e);

        }

        return value;
    }


}
