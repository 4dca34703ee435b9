/*
 * Loads the Cordova web app's start page when the activity is created, and offers a static tablet
 * check: the screen layout's size bits must be large or larger, so a normal-size phone gives
 * false.
 */
package com.galravo.ProtoEngine;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
