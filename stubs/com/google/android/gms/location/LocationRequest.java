// Stand-in for Google Play services' LocationRequest: the settings FusedLocationProviderApi honours.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 60 * 60 * 1000L;
    long mFastestInterval = mInterval / 6;
    long mExpirationDuration = Long.MAX_VALUE;
    int mNumUpdates = Integer.MAX_VALUE;
    int mPriority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    /**
     * Any int is kept here; the real LocationRequest throws IllegalArgumentException for an
     * unknown priority.
     */
    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
