// Stand-in for Google Play services' fused location provider (the Play services program cannot run
// here): fixes come from Android's LocationManager GPS provider, at the request's interval, until
// its number of updates or its expiration is reached or the listener is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    public synchronized void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            private int mUpdates;

            @Override
            public void onLocationChanged(Location location) {
                if (++mUpdates >= request.mNumUpdates) {
                    removeLocationUpdates(client, listener);
                }
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forwarder);
        // Only the GPS provider is asked, at mInterval and with no minimum distance;
        // mFastestInterval and mPriority are ignored, whereas the real fused provider uses both.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.mInterval, 0, forwarder, Looper.getMainLooper());

        if (request.mExpirationDuration != Long.MAX_VALUE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(client, listener);
                }
            }, request.mExpirationDuration);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = mListeners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
