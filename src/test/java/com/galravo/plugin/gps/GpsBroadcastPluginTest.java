/*
 * Tests GpsBroadcastPlugin and its service against a local feedback server that records the body
 * and headers of each request. The status field lets a test make the server fail, and answerGate
 * lets it hold answers back. Each test starts the broadcast with three arguments, namely request
 * params, handler settings and headers, then feeds fixes through App.location. It lets time pass
 * with App.waitSeconds because posting and retries run on other threads. The service's foreground
 * notification is read back to check the state it reports.
 */
package com.galravo.plugin.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.galravo.ProtoEngine.R;
import com.galravo.ProtoEngine.runner.App;
import com.galravo.ProtoEngine.runner.Call;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GpsBroadcastPluginTest {

    /**
     * Copy-on-write lists, because server threads add entries while the test thread reads them.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<Headers> headers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the server threads see a status a test sets before starting the app.
     */
    private volatile int status = 200;
    /** The feedback server holds each answer until this is counted down. */
    private volatile CountDownLatch answerGate = new CountDownLatch(0);
    /**
     * Created fresh for each test on a free port and stopped after it.
     */
    private HttpServer server;

    @Before
    public void startFeedbackServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", exchange -> {
            headers.add(exchange.getRequestHeaders());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // The default latch has count 0, so await returns at once unless a test replaces
                // it with a held one.
                answerGate.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still sends the answer.
                Thread.currentThread().interrupt();
            }
            // A non-200 answer carries "server down", which the failure tests expect to see in the
            // notification.
            byte[] answer = (status == 200 ? "thanks" : "server down").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopFeedbackServer() {
        server.stop(0);
    }

    /**
     * The extra params start with a comma and land inside the second object, beside the feedback
     * URI. The placeholder latitude '0' in the first object is expected to be replaced by the fix.
     */
    private Call start(App app, String extraParams) throws Exception {
        return app.call("GpsBroadcastPlugin", "startGpsBroadcast", "[{'UserID': 'u1', 'LocationLatitude': '0'}, "
                + "{'gpsFeedbackHandlerUri': 'http://127.0.0.1:" + server.getAddress().getPort() + "/feedback'"
                + extraParams + "}, {'X-App': 'PE'}]");
    }

    /**
     * Polls up to 100 steps of 0.1 s, about ten seconds, and returns early once the condition
     * holds; it never fails itself, so the next assertion reports a timeout.
     */
    private static void waitFor(App app, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            app.waitSeconds(0.1);
        }
    }

    private static Notification notification(App app) {
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by null tag and the service's foreground id; gives null once the notification
        // is cancelled, which the stop tests check.
        return shadowOf(manager).getNotification(null, GpsBroadcastService.FOREGROUND_ID);
    }

    private static String notificationText(App app) {
        return notification(app).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startReportsEachFixAndPostsItWithTheHandlerParamsAndHeaders() throws Exception {
        App app = App.start();
        Call call = start(app, "");

        // The first result keeps the callback open so that later results can arrive on the same
        // call.
        assertTrue(call.result(0).getKeepCallback());
        assertTrue(app.services.containsKey(GpsBroadcastService.class.getName()));
        app.location(52.52, 13.405, 8);
        // Result 1 is the update for the fix; result 2, checked below, is the serviceStart notice.
        JSONObject update = new JSONObject(call.message(1));
        assertEquals("update", update.get("operation"));
        assertEquals(52.52, update.getDouble("latitude"), 0);
        assertEquals(13.405, update.getDouble("longitude"), 0);
        assertEquals(8, update.getDouble("accuracy"), 0);
        assertEquals(true, update.get("isGPS"));
        assertEquals("{\"operation\":\"serviceStart\"}", call.message(2));

        // The request is sent from another thread, so the test waits for it.
        waitFor(app, () -> !bodies.isEmpty());
        assertTrue(bodies.get(0), bodies.get(0).contains("UserID=u1"));
        // The fix replaces the placeholder latitude given in the first argument.
        assertTrue(bodies.get(0), bodies.get(0).contains("LocationLatitude=52.52&LocationLongitude=13.405"));
        assertFalse(bodies.get(0), bodies.get(0).contains("LocationLatitude=0"));
        assertEquals("PE", headers.get(0).getFirst("X-App"));
        // Both hash headers must be 32 lowercase hex characters.
        assertTrue(headers.get(0).getFirst("X-Content-Hash").matches("[0-9a-f]{32}"));
        assertTrue(headers.get(0).getFirst("X-Header-Hash").matches("[0-9a-f]{32}"));
        // Names the headers sent, in lowercase and comma-separated.
        assertEquals("x-app, x-content-hash, x-header-hash", headers.get(0).getFirst("X-Header"));
        // While posting succeeds, the notification offers to stop broadcasting.
        assertEquals(app.activity.getString(R.string.gps_logout_stop_broadcast), notificationText(app));
    }

    @Test
    public void aFailingPostIsRetriedAndTheNotificationShowsTheServersAnswer() throws Exception {
        status = 500;
        App app = App.start();
        // Two retries after the first failure.
        start(app, ", 'failedRetryCount': '2', 'failedRetryInterval': '500'");
        app.location(52.52, 13.405, 8);

        app.waitSeconds(3);
        // Three requests in three seconds: the first attempt plus the two retries.
        assertEquals(3, bodies.size());
        // The notification ends with the server's answer body.
        assertEquals("Your location could not be sent: server down", notificationText(app));
    }

    @Test
    public void theNotificationFollowsGpsAndInternetState() throws Exception {
        App app = App.start();
        start(app, "");
        LocationManager locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);

        // With both providers off, no location can be determined.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.idle();
        assertEquals(app.activity.getString(R.string.gps_location_cannot_determine_full), notificationText(app));
        // With the network provider back on but GPS still off, the text changes to GPS not
        // enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.idle();
        assertEquals(app.activity.getString(R.string.gps_not_enabled_full), notificationText(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and a connectivity broadcast, the text turns to internet not
        // available.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
        assertEquals(app.activity.getString(R.string.internet_not_available_full), notificationText(app));
    }

    @Test
    public void freshOnlyPostsANewFixInPlaceOfAnExpiredOne() throws Exception {
        App app = App.start();
        // Fresh-only mode with a fresh interval of 1.
        start(app, ", 'gpsFeedbackFreshOnly': 'true', 'gpsFeedbackFreshInterval': '1'");
        app.location(52.52, 13.405, 8);
        app.waitSeconds(0.5);
        // The first fix must not be posted within half a second.
        assertTrue(bodies.isEmpty());

        app.location(48.85, 2.35, 5);
        // A second fix is expected to reach the server.
        waitFor(app, () -> !bodies.isEmpty());
        app.location(40.41, -3.70, 5);
        app.waitSeconds(0.5);
        // A third fix half a second later must add no request, so only the 48.85 fix was sent.
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("LocationLatitude=48.85"));
    }

    @Test
    public void withoutLocationPermissionThePluginAsksAndStartsOnlyWhenGranted() throws Exception {
        // Runs the scenario twice on a fresh App: first with the request denied, then granted.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            App app = App.start();
            // Denied up front, so the plug-in must ask instead of starting.
            shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            start(app, "");
            // No service runs while the request is open.
            assertTrue(app.services.isEmpty());

            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            if (answer == PackageManager.PERMISSION_GRANTED) {
                // Grants the permission in the shadow as well, because the answer passed to the
                // callback alone leaves the permission state unchanged.
                shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Delivers the user's answer as Android would after the dialog.
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            app.idle();
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, app.services.containsKey(GpsBroadcastService.class.getName()));
        }
    }

    @Test
    public void stopEndsTheServiceAndClosesTheCallbackAndALaterStartRegistersAfresh() throws Exception {
        App app = App.start();
        Call first = start(app, "");

        // The stop call itself answers with the quoted string OK and ends the service.
        assertEquals("\"OK\"", app.call("GpsBroadcastPlugin", "stopGpsBroadcast", "[]").message(0));
        assertTrue(app.services.isEmpty());
        // The start call gets serviceStop with keepCallback false, which closes its callback.
        assertEquals("{\"operation\":\"serviceStop\"}", first.message(1));
        assertFalse(first.result(1).getKeepCallback());

        // A new start gets its own kept callback and a running service.
        Call second = start(app, "");
        assertTrue(second.result(0).getKeepCallback());
        assertFalse(app.services.isEmpty());
    }

    @Test
    public void stopCancelsPendingRetriesAndAPostInFlightAndLeavesNoNotification() throws Exception {
        status = 500;
        App app = App.start();
        start(app, ", 'failedRetryCount': '4', 'failedRetryInterval': '500'");
        app.location(52.52, 13.405, 8);
        // Waits for the first attempt to fail, as shown by "server down" in the notification.
        waitFor(app, () -> notificationText(app).endsWith("server down"));

        app.call("GpsBroadcastPlugin", "stopGpsBroadcast", "[]");
        app.waitSeconds(2);
        // Two seconds after stop no retry has run, though four were allowed.
        assertEquals(1, bodies.size());
        assertNull(notification(app));

        // Holds the next answer so that a request is still open when stop comes.
        answerGate = new CountDownLatch(1);
        start(app, "");
        app.location(52.52, 13.405, 8);
        waitFor(app, () -> bodies.size() == 2);
        // Stops while the second request waits at the gate.
        app.call("GpsBroadcastPlugin", "stopGpsBroadcast", "[]");
        app.waitSeconds(0.5);
        // Releases the held answer after the stop.
        answerGate.countDown();
        app.waitSeconds(1);
        // The late answer leads to no further request and leaves no notification.
        assertEquals(2, bodies.size());
        assertNull(notification(app));
    }

    @Test
    public void touchingTheNotificationStopsTheBroadcastWhenAsked() throws Exception {
        App app = App.start();
        // Asks for a tap on the notification to end the broadcast.
        Call call = start(app, ", 'touchNotificationToStop': 'true'");

        // Sends the notification's content intent as a tap would.
        notification(app).contentIntent.send();
        app.idle();
        assertTrue(app.services.isEmpty());
        assertEquals("{\"operation\":\"serviceStop\"}", call.message(1));
        // No third result comes, since serviceStop closed the callback; Call.result waits its full
        // ten seconds before giving null.
        assertNull(call.result(2));
    }
}
