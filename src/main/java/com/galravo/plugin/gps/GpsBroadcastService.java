/*
 * Runs a foreground Android service that follows the device location through the fused location
 * provider and periodically posts it as form data to a configured URI. A start intent carries JSON
 * extras, which init parses into base request parameters, timing settings and custom headers
 * before it sets up the notification channel, wake lock, foreground notification and Play services
 * client. Once the client connects, a receiver watches provider and connectivity changes and
 * location updates fill mLocation. The first fix that arrives while internet is up starts a Timer
 * whose ticks hop to the main Handler to post the latest or a freshly requested location, retrying
 * failures after a delay. Status goes to an ongoing notification and, as "operation" bundles, to
 * an optional ResultReceiver.
 */
package com.galravo.plugin.gps;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galravo.ProtoEngine.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsBroadcastService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

    /**
     * Also used as the wake lock tag in acquirePartialWakeLock.
     */
    private static final String LOG_TAG = "GpsBroadcastService";

    /**
     * Shared by setupNotificationChannel and the builder in constructNotification, so on Android O
     * and later every notification of this service lands in this channel.
     */
    private static final String GPS_BROADCAST_SERVICE_CHANNEL_ID = "QMCGPSBroadcastServiceChannel";
    private static final String GPS_BROADCAST_SERVICE_CHANNEL_NAME = "GPSBroadcast";

    /**
     * Carried by the notification's PendingIntent when mTouchNotificationToStop is set;
     * onStartCommand treats it like a stop request.
     */
    private static String NOTIFICATION_ACTION = "com.galravo.plugin.GpsBroadcastService.action.main";
    public static String STARTFOREGROUND_ACTION = "com.galravo.plugin.GpsBroadcastService.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "com.galravo.plugin.GpsBroadcastService.action.stopforeground";
    /**
     * The same id is used for startForeground and for every notify call, so each status update
     * replaces the foreground notification instead of adding a new one.
     */
    public static int FOREGROUND_ID = 5757;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Set only at the end of init; it keeps repeated start intents from building a second client,
     * wake lock or receiver.
     */
    private boolean mIsInitialized = false;
    /**
     * Created in init on the thread running onStartCommand; timer ticks and retries are posted
     * here, so broadcasting and notification updates all run on that one thread.
     */
    private Handler mHandler;

    private LocationManager mLocationManager;
    private BroadcastReceiver mGpsInternetChangeReceiver;
    private ResultReceiver mResultReceiver;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Prevents registering for updates twice and keeps stopLocationUpdates from removing a
     * registration that never happened.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Last fix from onLocationChanged; null until the first fix arrives, and timer ticks post
     * nothing while it is null.
     */
    private Location mLocation;
    /**
     * Non-null exactly while periodic broadcasting is scheduled; startBroadcastTimer and
     * stopBroadcastTimer use it as the on/off flag.
     */
    private Timer mTimer;

    private boolean mTouchNotificationToStop = false;
    private boolean mIsGpsEnabled = false;
    private boolean mIsNetworkLocationEnabled = false;
    private boolean mIsInternetEnabled = false;

    /**
     * Base form fields sent with every post; the location keys are stripped in init and re-added
     * with fresh values on each post.
     */
    private Map<String, String> mHandlerParams = new HashMap<>();
    private Map<String, String> mCustomHeadersParams = new HashMap<>();
    /**
     * The values below are defaults kept when extraParams lacks the key; intervals are in
     * milliseconds, e.g. 70*1000 is a 70 s update interval and 310*1000 a 310 s posting interval.
     */
    private String mGpsFeedbackHandlerUri = "http://www.google.com";
    private long mGpsUpdateInterval = 70*1000L;
    private long mGpsFeedbackInterval = 310*1000L;
    private boolean mGpsFeedbackOmitSslVerification = false;
    private boolean mGpsFeedbackFreshOnly = false;
    private long mGpsFeedbackFreshInterval = 70*1000L;
    /**
     * With these defaults a failing post is tried up to five times in all (attempt 0 plus four
     * retries), six seconds apart.
     */
    private long mFailedRetryInterval = 6*1000L;
    private int mFailedRetryCount = 4;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");

        // if user taps on notification
        if (intent.getAction().equals(NOTIFICATION_ACTION)) {
            Log.i(LOG_TAG, "Clicked Notification");
            selfTerminate();
        } else if (intent.getAction().equals(STARTFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Start Foreground Intent ");
            if ( ! mIsInitialized) {
                init(intent);
            }
        } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            selfTerminate();
        }

        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Each JSON extra is parsed on its own; a JSONException in one block is logged and leaves that
     * block's defaults in place while the rest of init continues.
     */
    private void init(Intent intent) {
        Log.i(LOG_TAG, "init");
        mHandler = new Handler();

        try {
            JSONObject jsonParams = new JSONObject(intent.getStringExtra("handlerParams"));
            mHandlerParams = JsonHelper.jsonToMap(jsonParams);

            // remove values that can possibly be appended to post
            mHandlerParams.remove("LocationLatitude");
            mHandlerParams.remove("LocationLongitude");
            mHandlerParams.remove("LocationAccuracy");
            mHandlerParams.remove("LocationIsGPS");
            mHandlerParams.remove("LocationResolved");
            mHandlerParams.remove("ActionTimestamp");
            mHandlerParams.remove("RequestTimestamp");
        } catch (JSONException e) {
            Log.w(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        // If extraParams does not parse, jsonExtraParams stays null and every timing and flag
        // default is kept.
        JSONObject jsonExtraParams = null;
        try {
            jsonExtraParams = new JSONObject(intent.getStringExtra("extraParams"));
        } catch (JSONException e) {
            Log.w(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        if (jsonExtraParams != null) {
            String value = "";

            // getString returns an empty string for a missing key, so an empty value means "keep
            // the default"; a non-numeric value makes Long.parseLong throw NumberFormatException,
            // which is not caught here.
            value = getString(jsonExtraParams, "gpsUpdateInterval");
            if ( ! value.isEmpty()) {
                mGpsUpdateInterval = Long.parseLong(value);
            }

            value = getString(jsonExtraParams, "gpsFeedbackHandlerUri");
            if ( ! value.isEmpty()) {
                mGpsFeedbackHandlerUri = value;
            }

            value = getString(jsonExtraParams, "gpsFeedbackInterval");
            if ( ! value.isEmpty()) {
                mGpsFeedbackInterval = Long.parseLong(value);
            }

            value = getString(jsonExtraParams, "gpsFeedbackOmitSslVerification");
            // Only the text "true" in any letter case turns the flag on; "TRUE" enables it, while
            // "yes" or "1" leaves it false.
            if ( ! value.isEmpty() && value.toLowerCase().equals("true")) {
                mGpsFeedbackOmitSslVerification = true;
            }

            value = getString(jsonExtraParams, "gpsFeedbackFreshOnly");
            if ( ! value.isEmpty() && value.toLowerCase().equals("true")) {
                mGpsFeedbackFreshOnly = true;
            }

            value = getString(jsonExtraParams, "gpsFeedbackFreshInterval");
            if ( ! value.isEmpty()) {
                mGpsFeedbackFreshInterval = Long.parseLong(value);
            }

            value = getString(jsonExtraParams, "failedRetryInterval");
            if ( ! value.isEmpty()) {
                mFailedRetryInterval = Long.parseLong(value);
            }

            value = getString(jsonExtraParams, "failedRetryCount");
            if ( ! value.isEmpty()) {
                mFailedRetryCount = Integer.parseInt(value);
            }

            value = getString(jsonExtraParams, "touchNotificationToStop");
            if ( ! value.isEmpty() && value.toLowerCase().equals("true")) {
                mTouchNotificationToStop = true;
            }
        }

        try {
            JSONObject jsonCustHeadersParams = new JSONObject(intent.getStringExtra("customHeaders"));
            mCustomHeadersParams = JsonHelper.jsonToMap(jsonCustHeadersParams);
        } catch (JSONException e) {
            Log.w(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        // Optional; sendDataToResultReceiver does nothing when it is absent.
        mResultReceiver = intent.getParcelableExtra("receiver");

        // The HTTP client is configured before anything can post, the channel exists before
        // startForeground shows its first notification on Android O and later, and the wake lock
        // is held before tracking begins so the CPU stays awake between timer ticks.
        LoopjHttpClient.init(mGpsFeedbackOmitSslVerification);
        setupNotificationChannel();
        acquirePartialWakeLock();
        setServiceAsForeground();
        startTracking();

        mIsInitialized = true;
    }

    /**
     * A missing key is logged and yields an empty string rather than an exception, which the
     * callers in init read as "not set".
     */
    private String getString(JSONObject obj, String name) {
        String value = "";

        try {
            value = obj.getString(name);
        } catch (JSONException e) {
            Log.w(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        return value;
    }

    private void setupNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; on older versions the builder's channel id
        // is ignored and no channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel channel = new NotificationChannel(GPS_BROADCAST_SERVICE_CHANNEL_ID, GPS_BROADCAST_SERVICE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(GPS_BROADCAST_SERVICE_CHANNEL_NAME);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    private void acquirePartialWakeLock() {
        Log.i(LOG_TAG, "acquirePartialWakeLock");
        // The null check makes repeated calls harmless; the lock is acquired without a timeout and
        // held until releasePartialWakeLock runs in onDestroy.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            mWakeLock.acquire();
        }
    }

    private void releasePartialWakeLock() {
        Log.i(LOG_TAG, "releasePartialWakeLock");
        // Clearing the reference makes a second release call a no-op.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void setServiceAsForeground() {
        Log.i(LOG_TAG, "setServiceAsForeground");
        // Starts with a "starting" text; refreshGpsAndInternetState later replaces it under the
        // same FOREGROUND_ID.
        Notification notification = constructNotification(
                getString(R.string.gps_service_starting),
                getString(R.string.gps_service_starting));
        startForeground(FOREGROUND_ID, notification);
    }

    /**
     * Missing internet takes priority over every location state; with internet up, GPS off but
     * network location on gives the "GPS not enabled" text, both off gives "cannot determine", and
     * otherwise the started text says whether a tap or logging out stops broadcasting.
     */
    private void refreshGpsAndInternetState() {
        Log.i(LOG_TAG, "refreshGpsAndInternetState");
        refreshGpsState();
        refreshNetworkLocationState();
        refreshInternetState();

        if (!mIsInternetEnabled) {
            updateNotification(getString(R.string.internet_not_available), getString(R.string.internet_not_available_full));
        } else if (!mIsGpsEnabled) {
            if (!mIsNetworkLocationEnabled) {
                updateNotification(getString(R.string.gps_location_cannot_determine), getString(R.string.gps_location_cannot_determine_full));
            } else {
                updateNotification(getString(R.string.gps_not_enabled), getString(R.string.gps_not_enabled_full));
            }
        } else if (mTouchNotificationToStop) {
            updateNotification(getString(R.string.gps_broadcast_started), getString(R.string.gps_touch_stop_broadcast));
        } else {
            updateNotification(getString(R.string.gps_broadcast_started), getString(R.string.gps_logout_stop_broadcast));
        }
    }

    /**
     * Posting under FOREGROUND_ID updates the foreground notification in place.
     */
    private void updateNotification(String ticker, String text) {
        Log.i(LOG_TAG, "updateNotification");
        Notification notification = constructNotification(ticker, text);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(FOREGROUND_ID, notification);
    }

    /**
     * The content intent is attached only when mTouchNotificationToStop is set, so otherwise a tap
     * does nothing; setOngoing keeps the user from swiping the notification away.
     */
    private Notification constructNotification(String ticker, String text) {
        PendingIntent pendingIntent = null;
        Intent notificationIntent;
        if (mTouchNotificationToStop) {
            notificationIntent = new Intent(this, GpsBroadcastService.class);
            notificationIntent.setAction(NOTIFICATION_ACTION);
            pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        }

        // The launcher icon is decoded and scaled to 128x128 pixels for the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon);

        NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, GPS_BROADCAST_SERVICE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.gps_title))
                    .setTicker(ticker)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setSmallIcon(R.drawable.icon_silhouette)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setOngoing(true);

        if (mTouchNotificationToStop) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    private void refreshGpsState() {
        Log.i(LOG_TAG, "refreshGpsState");
        // The LocationManager is fetched lazily here and in refreshNetworkLocationState and shared
        // by both.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        mIsGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void refreshNetworkLocationState() {
        Log.i(LOG_TAG, "refreshNetworkLocationState");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        mIsNetworkLocationEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void refreshInternetState() {
        Log.i(LOG_TAG, "refreshInternetState");
        // Internet counts as enabled only when there is an active network and it reports
        // connected; a null active network gives false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        mIsInternetEnabled = (activeNetwork != null && activeNetwork.isConnected());
    }

    private void startTracking() {
        Log.i(LOG_TAG, "startTracking");

        // Tracking needs Play services; if they are unavailable the system error notification is
        // shown and the service stops without tracking.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            // Connecting is asynchronous: startup continues in onConnected, or ends in
            // onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            if ( ! mGoogleApiClient.isConnected() || ! mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        } else {
            Log.e(LOG_TAG, "Google play services is not available. Error code: " + status);
            GooglePlayServicesUtil.showErrorNotification(status, this);
            selfTerminate();
        }
    }

    /**
     * Runs only with a connected client and no active registration; the 4 s fastest interval lets
     * fixes arrive more often than mGpsUpdateInterval when other apps trigger them. Without
     * fine-location permission nothing is requested and the flag stays false, so no fixes arrive
     * and the timer never starts.
     */
    private void startLocationUpdates() {
        Log.i(LOG_TAG, "startLocationUpdates");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && ! mRequestingLocationUpdates) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(mGpsUpdateInterval);
            mLocationRequest.setFastestInterval(4*1000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (ContextCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest,
                        this);

                mRequestingLocationUpdates = true;
            }
        }
    }

    /**
     * Updates are removed only if registered, but the client is disconnected whenever it exists.
     */
    private void stopLocationUpdates() {
        Log.i(LOG_TAG, "stopLocationUpdates");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mRequestingLocationUpdates = false;
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Removes the notification and stops the service; the actual cleanup happens in onDestroy.
     */
    private void selfTerminate() {
        Log.i(LOG_TAG, "selfTerminate");
        stopForeground(true);
        stopSelf();
    }

    /**
     * retryCount is the number of earlier attempts for this location, 0 for the first post; the
     * post is asynchronous and the method returns before any response.
     */
    private void broadcastLocation(final Location location, final int retryCount) {
        Log.i(LOG_TAG, "START broadcastLocation");

        final String broadcastUri = mGpsFeedbackHandlerUri;
        RequestParams requestParams = new RequestParams(mHandlerParams);
        requestParams.put("LocationLatitude", location.getLatitude());
        requestParams.put("LocationLongitude", location.getLongitude());

        float accuracy = location.getAccuracy();
        requestParams.put("LocationAccuracy", accuracy);
        // Heuristic: a fix counts as GPS when the GPS provider is on and accuracy is under 100 m,
        // so 35 m gives true and 150 m gives false.
        requestParams.put("LocationIsGPS", (mIsGpsEnabled && (accuracy < 100)));
        requestParams.put("LocationResolved", location.getTime());

        // Both timestamps carry the same wall-clock millisecond value.
        long broadcastTime = System.currentTimeMillis();
        requestParams.put("ActionTimestamp", broadcastTime);
        requestParams.put("RequestTimestamp", broadcastTime);

        // A final copy lets the anonymous response handler log the parameters that were sent.
        final RequestParams requestParamsFinal = requestParams;

        // getHeadersForPost runs for each attempt, so every retry carries new random hash headers.
        LoopjHttpClient.post(this, broadcastUri, getHeadersForPost(), requestParams, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LoopjHttpClient.debugLoopJ(LOG_TAG, "broadcastLocation - success", broadcastUri, requestParamsFinal, responseBody, headers, statusCode, null);
                refreshGpsAndInternetState();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LoopjHttpClient.debugLoopJ(LOG_TAG, "broadcastLocation - failure", broadcastUri, requestParamsFinal, responseBody, headers, statusCode, error);
                // The failure text is shown only while internet is believed up, so the offline
                // message set by refreshGpsAndInternetState is not overwritten; the flag is
                // whatever the last refresh found.
                if (mIsInternetEnabled) {
                    String message = responseBody != null ? new String(responseBody): String.valueOf(error);
                    updateNotification(getString(R.string.gps_broadcast_failed),
                            getString(R.string.gps_broadcast_failed_full, message));
                }
                // With mFailedRetryCount 4 the attempts use retryCount 0 to 4; at 4 the error is
                // logged and retrying ends. Retries go through mHandler, so onDestroy's
                // removeCallbacksAndMessages drops pending ones.
                if (retryCount < mFailedRetryCount) {
                    Log.w(LOG_TAG, "onFailure, retryCount=" + retryCount);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            broadcastLocation(location, retryCount + 1);
                        }
                    }, mFailedRetryInterval);
                } else {
                    Log.e(LOG_TAG, "Broadcast unsuccessful after " + retryCount + " attempts.");
                }
            }
        });

        Log.i(LOG_TAG, "END broadcastLocation");
    }

    /**
     * Does nothing while a timer exists; the first tick fires at once (delay 0) and then every
     * mGpsFeedbackInterval. The Timer thread only posts to mHandler, and serviceStart is reported
     * each time a new timer is created, such as after connectivity returns.
     */
    private void startBroadcastTimer() {
        Log.i(LOG_TAG, "startBroadcastTimer");
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            checkLocationValidityAndBroadcast();
                        }
                    });
                }
            };
            mTimer.schedule(timerTask, 0, mGpsFeedbackInterval);
            sendServiceStartNotification();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the reference is cleared to let
     * startBroadcastTimer build a new one.
     */
    private void stopBroadcastTimer() {
        Log.i(LOG_TAG, "stopBroadcastTimer");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Age is checked only when fresh-only is set: with a 70000 ms fresh interval and a fix taken
     * 100 s ago, 100000 > 70000, so a new fix is requested instead of posting the old one.
     */
    private void checkLocationValidityAndBroadcast() {
        // prerequisites
        if (mLocation == null) {
            return;
        }

        boolean isExpired = false;
        if (mGpsFeedbackFreshOnly) {
            isExpired = System.currentTimeMillis() - mLocation.getTime() > mGpsFeedbackFreshInterval;
        }

        if (isExpired) {
            getLocationAndBroadcast();
        } else {
            broadcastLocation(mLocation, 0);
        }
    }

    /**
     * A one-shot high-accuracy request: at most one update, expiring after 10 s if none arrives.
     * The resulting fix is posted but not stored in mLocation, so a later tick may again find the
     * stored fix expired.
     */
    private void getLocationAndBroadcast() {
        LocationRequest tmpLocationRequest = new LocationRequest();
        tmpLocationRequest.setInterval(mGpsFeedbackFreshInterval);
        tmpLocationRequest.setNumUpdates(1);
        tmpLocationRequest.setExpirationDuration(10*1000L);
        tmpLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, tmpLocationRequest, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i(LOG_TAG, "Resolved location with HIGH Accuracy");
                if (location != null) {
                    broadcastLocation(location, 0);
                }
            }

        });
    }

    /**
     * The state is refreshed first so the notification and mIsInternetEnabled are current before
     * the first fix; the receiver is registered only once.
     */
    private void startGpsInternetChangeListener() {
        Log.i(LOG_TAG, "startGpsChangeListener");

        refreshGpsAndInternetState();
        if (mGpsInternetChangeReceiver == null) {
            mGpsInternetChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Returning internet restarts the timer only if a fix exists; losing internet
                    // stops it, so no posts are attempted offline.
                    refreshGpsAndInternetState();
                    if (mIsInternetEnabled) {
                        if (mLocation != null) {
                            startBroadcastTimer();
                        }
                    } else {
                        stopBroadcastTimer();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Fired by the system when location providers change and when connectivity changes.
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mGpsInternetChangeReceiver, intentFilter);
        }
    }

    /**
     * Pairs with registerReceiver in startGpsInternetChangeListener; the null guard makes a second
     * call harmless.
     */
    private void stopGpsInternetChangeListener() {
        Log.i(LOG_TAG, "stopGpsInternetChangeListener");
        if (mGpsInternetChangeReceiver != null) {
            unregisterReceiver(mGpsInternetChangeReceiver);
            mGpsInternetChangeReceiver = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(LOG_TAG, "onLocationChanged");
        if (location != null) {
            mLocation = location;

            sendLocationUpdateNotification();

            if (mIsInternetEnabled) {
                startBroadcastTimer();
            }
        }
    }

    /**
     * Uses the same isGPS rule as broadcastLocation, so the receiver and the server see the same
     * flag.
     */
    private void sendLocationUpdateNotification() {
        Log.i(LOG_TAG, "sendLocationUpdateNotification");
        Bundle resultData = new Bundle();

        Float accuracy = mLocation.getAccuracy();
        resultData.putString("operation", "update");
        resultData.putBoolean("isGPS", (mIsGpsEnabled && (accuracy < 100)));
        resultData.putLong("resolved", mLocation.getTime());
        resultData.putDouble("latitude", mLocation.getLatitude());
        resultData.putDouble("longitude", mLocation.getLongitude());
        resultData.putFloat("accuracy", accuracy);

        sendDataToResultReceiver(resultData);
    }

    private void sendServiceStartNotification() {
        Log.i(LOG_TAG, "sendServiceStartNotification");
        Bundle resultData = new Bundle();
        resultData.putString("operation", "serviceStart");
        sendDataToResultReceiver(resultData);
    }

    private void sendServiceStopNotification() {
        Log.i(LOG_TAG, "sendServiceStopNotification");
        Bundle resultData = new Bundle();
        resultData.putString("operation", "serviceStop");
        sendDataToResultReceiver(resultData);
    }

    /**
     * Every bundle is sent with RESULT_OK; the "operation" key tells the kinds apart.
     */
    private void sendDataToResultReceiver(Bundle resultData) {
        if (mResultReceiver != null) {
            mResultReceiver.send(Activity.RESULT_OK, resultData);
        }
    }

    /**
     * The change listener starts before updates so mIsInternetEnabled is already set when the
     * first fix decides whether to start the timer.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOG_TAG, "onConnected");

        startGpsInternetChangeListener();
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(LOG_TAG, "onConnectionFailed");
        selfTerminate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(LOG_TAG, "onConnectionSuspended");
    }

    /**
     * The receiver goes first so it cannot restart the timer, then the timer, queued ticks and
     * retries, in-flight HTTP requests, location updates and the wake lock, and serviceStop is
     * reported last.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();

        stopGpsInternetChangeListener();
        stopBroadcastTimer();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        LoopjHttpClient.cancelRequests(this);
        stopLocationUpdates();
        releasePartialWakeLock();
        sendServiceStopNotification();

    }

    // custom headers plus two random hash headers and a sorted, lower-cased list of all header names
    private Header[] getHeadersForPost() {
        // Copies the custom headers so the per-request hash headers do not accumulate in
        // mCustomHeadersParams.
        Map<String, String> headersMap = new HashMap<String, String>(mCustomHeadersParams);

        // tmpRand lies in 10000..19999 and tmpRand2 in 20000..29999; each is hashed as its decimal
        // string.
        int tmpRand = (int) (Math.random()*10000) + 10000;
        int tmpRand2 = (int) (Math.random()*10000) + 20000;

        headersMap.put("X-Content-Hash", MD5(Integer.toString(tmpRand)));
        headersMap.put("X-Header-Hash", MD5(Integer.toString(tmpRand2)));

        // X-Header is built before it is added, so it lists every other header name but not
        // itself; names are sorted in their original case and then lower-cased, e.g. custom "Auth"
        // gives "auth, x-content-hash, x-header-hash".
        String[] keysStrArr = new String[headersMap.size()];
        keysStrArr = headersMap.keySet().toArray(keysStrArr);
        Arrays.sort(keysStrArr);

        StringBuilder concatedKeys = new StringBuilder();
        for (String key: keysStrArr) {
            if (concatedKeys.length() > 0) {
                concatedKeys.append(", ");
            }

            concatedKeys.append(key.toLowerCase());
        }
        headersMap.put("X-Header", concatedKeys.toString());

        // The array is sized after X-Header is added, so it holds every entry; HashMap iteration
        // means the header order is not fixed.
        BasicHeader basicHeaderList[] = new BasicHeader[headersMap.size()];
        int i = 0;
        for (Map.Entry<String, String> kv: headersMap.entrySet()) {
            basicHeaderList[i] = new BasicHeader(kv.getKey(), kv.getValue());
            i++;
        }
        return basicHeaderList;
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable; OR-ing
     * each byte with 0x100 and taking characters 1 to 3 pads it to two digits, so byte 0x0a
     * becomes "10a" and then "0a".
     */
    private String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] array = md.digest(md5.getBytes());

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

}
