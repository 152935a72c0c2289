/*
 * Reads the user's wifi_only flag from the default shared preferences, false when unset, fresh on
 * each call so that a change is seen at once.
 */
package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ConnectionSettings {
    private final SharedPreferences preferences;

    public ConnectionSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isWifiOnly() {
        return this.preferences.getBoolean("wifi_only", false);
    }
}
