/*
 * Answers per-section questions from a JSON asset that is parsed once on first use and then kept
 * in a static field. Each getter looks up the section's object under gbsettings.sections and reads
 * one key. A section missing from the file gives null for the type and false for both flags. The
 * first read needs GBApplication to have been created, because the asset manager comes from its
 * context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the settings file that ships in the app's assets. A
 * section that the file lacks gets the plain answers: no type, notification on, no reset.
 */
public final class Settings {

    private static final String SETTINGS_FILE = "settings.json";

    private static JSONObject sSections;

    private Settings() {
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // A section that is present needs a type that exactly matches an enum name such as LIVE;
        // otherwise valueOf throws IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    /**
     * Synchronized, so only one thread parses the file. A read or parse failure throws and leaves
     * sSections null, so the next call tries again.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                // The \A delimiter makes next() return the whole stream as a single token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
