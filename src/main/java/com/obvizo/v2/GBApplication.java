/*
 * Stores the application context in a static field during onCreate, for static code such as
 * Settings that has no context of its own.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; gives its context to code that has none of its own.
 */
public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * Returns null when called before the Application's onCreate has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
