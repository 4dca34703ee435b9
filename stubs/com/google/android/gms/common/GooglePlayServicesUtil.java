// Stand-in for Google Play services' GooglePlayServicesUtil (the Play services program cannot run
// here): this stand-in is always available, as its location comes from Android's LocationManager.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {

    /**
     * Always SUCCESS, unlike Play services, which reports missing or outdated services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static void showErrorNotification(int errorCode, Context context) {
        Log.e("GooglePlayServicesUtil", "Google Play services error " + errorCode);
    }
}
