/*
 * Holds one module's guid, set once at construction.
 */
package com.wellaren.data;

public final class Module {
    private final String guid;

    public Module(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return this.guid;
    }
}
