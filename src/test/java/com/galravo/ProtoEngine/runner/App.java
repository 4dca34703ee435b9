package com.galravo.ProtoEngine.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.galravo.ProtoEngine.MainActivity;
import com.galravo.stubs.AndroidKeyStoreProvider;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app as a user starts it, under Robolectric: the device's part that Robolectric leaves out,
 * MainActivity launched, and the web page's cordova.exec calls through its PluginManager.
 */
public class App {

    public final MainActivity activity;
    public final CordovaWebView webView;
    /** The activities the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** The running services by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and rising with each start, as Android gives every start a new id.
     */
    private int startId;

    private App(MainActivity activity) throws ReflectiveOperationException {
        this.activity = activity;
        // The web view is read from CordovaActivity's appView field; renaming that field breaks
        // every test built on App.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        this.webView = (CordovaWebView) appView.get(activity);
    }

    public static App start() throws Exception {
        return start(false);
    }

    /**
     * Starts the app on a device whose user allowed every permission the manifest asks for, with
     * or without a secure lock screen.
     */
    public static App start(boolean secure) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Set up before the activity is built, like everything below, so plug-ins see this device
        // from their very first call.
        AndroidKeyStoreProvider.install();
        shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
        // Grants exactly the permissions the manifest requests; a test that needs one missing must
        // deny it afterwards.
        shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every device keeps this sticky broadcast; Robolectric sends none.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Every device has an id; Robolectric's has none.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c9a1e27b3d468");
        // An 8 GiB external storage with 3.5 GiB free; Robolectric's has no size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 0, 917504);
        // setup() takes the activity through create, start and resume, as a launch would.
        return new App(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Service, download and test threads all print; the lock and flush keep each line whole and
     * visible at once.
     */
    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** cordova.exec(success, error, service, action, args): the plug-in is found by its config.xml name. */
    public Call call(String service, String action, String args) throws Exception {
        // "service.action" is the callback id, and it prefixes every line printed for this call.
        Call call = new Call(service + "." + action, webView);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        if (plugin == null) {
            // An unknown service gets an error result rather than an exception, so a calls file
            // keeps running.
            call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
        } else if (!plugin.execute(action, new JSONArray(args), call)) {
            print(call.getCallbackId() + " returned false");
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        // Runs what the call started before returning, so callers can check started activities and
        // services straight away.
        idle();
        return call;
    }

    /**
     * Runs what is due on the main looper, prints the activities the app started, and runs the
     * services it started or stopped, as Android would.
     */
    public void idle() throws ReflectiveOperationException {
        ShadowApplication shadow = shadowOf(activity.getApplication());
        boolean changed;
        // Repeats until a pass starts or stops nothing, because a service's onStartCommand or
        // onDestroy can start or stop services, itself included.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                print("started activity: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
                started.add(intent);
            }
            while ((intent = shadow.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // Built once per class; later starts reach the same instance, as Android keeps
                    // one per service.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                changed = true;
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                changed |= stop(intent.getComponent().getClassName());
            }
            // Iterates over a copy because stop removes entries from services.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= stop(name);
                }
            }
        } while (changed);
    }

    /**
     * True only when a running service was destroyed; stopping one that is not running changes
     * nothing.
     */
    private boolean stop(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
        return service != null;
    }

    /** A fix from the device's GPS provider. */
    public void location(double latitude, double longitude, float accuracy) throws ReflectiveOperationException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Lets time pass: the main looper's clock advances as background threads work. */
    public void waitSeconds(double seconds) throws Exception {
        // Steps of 100 ms, rounded up: 0.25 s gives three steps (300 ms); zero or less gives none.
        for (long step = 0; step < seconds * 10; step++) {
            // Background threads run on real time while the looper's clock is Robolectric's, so
            // both are advanced together.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /**
     * One line of a calls file: "SERVICE ACTION [args]", "wait SECONDS" or "location LAT LON
     * ACCURACY"; # starts a comment.
     */
    public void run(String line) throws Exception {
        // At most three words, so a JSON args text with spaces stays whole in words[2].
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].equals("wait")) {
            waitSeconds(Double.parseDouble(words[1]));
        } else if (words[0].equals("location")) {
            // Split without a limit because a location line needs four words.
            String[] fix = line.trim().split("\\s+");
            location(Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), Float.parseFloat(fix[3]));
        } else {
            // The page waits for each answer before its next call.
            call(words[0], words[1], words.length > 2 ? words[2] : "[]").result(0);
        }
    }
}
