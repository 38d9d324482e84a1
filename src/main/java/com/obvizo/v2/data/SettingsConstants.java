/*
 * Names the section types; Settings maps a section's type string to these constants by exact name.
 */
package com.obvizo.v2.data;

/**
 * Values that the settings file uses.
 */
public final class SettingsConstants {

    /** The type of a section. */
    public enum ModuleType {
        /** An ordinary music section. */
        MUSIC,
        /** A live radio stream. */
        LIVE
    }

    private SettingsConstants() {
    }
}
