/*
 * Keeps the current Theme in step with the theme preference: the constructor reads it once, then
 * registers itself so that each later change rebuilds the theme.
 */
package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The current theme follows the "theme" setting, "LIGHT" or "DARK", LIGHT when unset.
 */
public final class ThemeManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    public Theme theme;

    public ThemeManager(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The first read runs before registering, so theme is never null once construction ends.
        onSharedPreferenceChanged(preferences, "theme");
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("theme".equals(key)) {
            // valueOf needs the exact enum name, so a stored value other than LIGHT or DARK throws
            // IllegalArgumentException.
            this.theme = new Theme(Theme.Mode.valueOf(preferences.getString(key, Theme.Mode.LIGHT.name())));
        }
    }

    public Theme.Mode getCurrentTheme() {
        return this.theme.mode;
    }
}
