/*
 * Holds four user settings, read from stored preferences once, when the object is constructed. A
 * change made later is not seen by an existing instance, so callers build a new one to get current
 * values. Each field takes its key and its default from resources through ResourceStringHelper.
 */
package com.norvirio.intruder.core;

import android.content.Context;

import com.norvirio.intruder.R;
import com.norvirio.intruder.util.ResourceStringHelper;

/**
 * What the settings screen stores, read once on construction; the screen's defaults stand in for
 * anything not stored yet.
 */
public class Settings {

    public boolean appLockEnabled;
    public boolean phoneLockEnabled;
    public boolean showNotification;
    /**
     * The settings list stores this count as text; SettingsTest checks that a stored "4" reads
     * back here as the number 4.
     */
    public int failedAttemptsToCapture;

    public Settings(Context context) {
        ResourceStringHelper stringHelper = new ResourceStringHelper(context);

        phoneLockEnabled = stringHelper.getBooleanPref(R.string.pref_settings_your_lock_screen_intruder_selfie,
                R.bool.pref_def_lock_screen_intruder_selfie);
        appLockEnabled = stringHelper.getBooleanPref(R.string.pref_settings_app_lock_intruder_selfie,
                R.bool.pref_def_app_lock_intruder_selfie);
        showNotification = stringHelper.getBooleanPref(R.string.pref_settings_show_notification,
                R.bool.pref_def_show_notification);
        failedAttemptsToCapture = stringHelper.getIntPref(R.string.pref_settings_incorrect_code_entries,
                R.integer.pref_def_incorrect_code_entries);
    }
}
