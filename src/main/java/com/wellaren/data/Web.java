/*
 * Immutable pair of a module's content type string and its data, both stored exactly as read from
 * the module list.
 */
package com.wellaren.data;

/**
 * A module's content: a "Link" holds a URL, any other type an HTML string.
 */
public final class Web {
    private final String type;
    private final String data;

    public Web(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return this.type;
    }

    public String getData() {
        return this.data;
    }
}
