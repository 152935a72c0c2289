/*
 * Stores the guid of the module being shown under current_guid in the default shared preferences;
 * apply() writes asynchronously, so callers do not block.
 */
package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ModuleTracker {
    private final SharedPreferences preferences;

    public ModuleTracker(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCurrentGuid(String guid) {
        this.preferences.edit().putString("current_guid", guid).apply();
    }
}
