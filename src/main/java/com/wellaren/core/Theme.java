/*
 * An immutable theme value that pairs a mode with its page background colour string, which takes
 * one fixed value per mode.
 */
package com.wellaren.core;

public final class Theme {
    public enum Mode {
        LIGHT, DARK
    }

    public final Mode mode;
    /**
     * The page background colour of this theme, as pages read it through getDisplayTheme().
     */
    public final String PrimaryBgColor;

    public Theme(Mode mode) {
        this.mode = mode;
        this.PrimaryBgColor = mode == Mode.DARK ? "#212121" : "#FFFFFF";
    }
}
