/*
 * Holds one shared value, the scheme that deep links start with; the private constructor prevents
 * instances.
 */
package com.obvizo.v2;

/**
 * Constants shared across the app.
 */
public final class CommonConstants {

    /** Scheme of the app's deep links, such as {@code <scheme>#!section=<id>&item=<id>}. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "heavenbeauty://";

    private CommonConstants() {
    }
}
