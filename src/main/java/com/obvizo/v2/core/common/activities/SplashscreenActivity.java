/*
 * Builds its whole screen in code from a single ImageView that holds the app icon, with no layout
 * file.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.heavenbeauty.R;

/**
 * The launcher activity: a plain splash that shows the app icon. The notification opens it
 * with a deep link as its data.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        // setContentView with a bare view gives it match-parent layout parameters, so the icon
        // view fills the window.
        setContentView(icon);
    }
}
