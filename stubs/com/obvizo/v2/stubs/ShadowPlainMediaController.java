// Stand-in that takes the place of Robolectric's own MediaController shadow, so that MediaController's
// real getters run against the controller of ShadowMediaSessionService. Registered in
// src/test/resources/robolectric.properties.
package com.obvizo.v2.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Empty: all of MediaController's own methods run.
 */
@Implements(MediaController.class)
public class ShadowPlainMediaController {
}
