/*
 * Tests the NativePlugin actions end to end through the App runner, which sets up a device with
 * granted permissions, a battery at 42 of 100 and charging, an Android id and an 8 GiB external
 * storage. Each test calls actions as the page would and checks the JSON message of the first
 * result, the activities the app started, or the window and task state. The install test serves an
 * APK from a local HTTP server and polls, because the download runs off the main thread.
 */
package com.galravo.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.galravo.ProtoEngine.MainActivity;
import com.galravo.ProtoEngine.runner.App;
import com.galravo.ProtoEngine.runner.Call;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    /**
     * Parses the first result's message; fails with a JSONException when no result came within
     * Call.result's ten seconds, since the message is then null.
     */
    private static JSONObject data(Call call) throws Exception {
        return new JSONObject(call.message(0));
    }

    @Test
    public void deviceInfoGivesDeviceAndAppFactsAndKeepsTheInstanceUuid() throws Exception {
        App app = App.start();
        JSONObject info = data(app.call("NativePlugin", "deviceInfo", "[]"));

        for (String key : new String[] {"UUID", "VendorUUID", "MultitaskingSupport", "SystemName", "Name",
                "ModelLocalized", "Brand", "Serial", "Manufacturer", "SystemVersion", "MacAddress"}) {
            assertTrue(key, info.has(key));
        }
        // A second call must give the same AppInstanceUUID, so the id holds between calls within
        // one run.
        assertEquals(data(app.call("NativePlugin", "deviceInfo", "[]")).get("AppInstanceUUID"), info.get("AppInstanceUUID"));
        // The model name Robolectric's device reports.
        assertEquals("robolectric", info.get("Model"));
        // From App.start's sticky battery broadcast: level 42 on a scale of 100.
        assertEquals(42.0, info.getDouble("BatteryLevel"), 0.001);
        assertEquals("charging", info.get("BatteryStatus"));
        // From the StatFs stats App.start registers: 917 504 of 2 097 152 blocks are available,
        // which is 7/16, and 7/16 of 8 GiB is 3.5 GiB.
        assertEquals("8.0 Gb", info.get("DiskSpaceTotal"));
        assertEquals("3.5 Gb", info.get("DiskSpaceAvailable"));
        assertEquals(1, info.get("BuildVersion"));
        assertEquals("1.0.0", info.get("ReleaseVersion"));
        assertEquals("com.galravo.ProtoEngine", info.get("ApplicationIdentifier"));
    }

    @Test
    public void applicationCheckTellsInstallOpenOrUpdateAndRefusesOtherArgumentCounts() throws Exception {
        App app = App.start();

        // Arguments are app id, package and version; org.json reads the single-quoted strings. The
        // app's own package at its installed version 1.0.0 reads Open.
        assertEquals("Open", data(app.call("NativePlugin", "applicationCheck", "['A1', 'com.galravo.ProtoEngine', '1.0.0']")).get("AppStatus"));
        // The same package with another version reads Update.
        assertEquals("Update", data(app.call("NativePlugin", "applicationCheck", "['A1', 'com.galravo.ProtoEngine', '0.9']")).get("AppStatus"));
        // A package that is not installed reads Install.
        assertEquals("Install", data(app.call("NativePlugin", "applicationCheck", "['A1', 'com.example.none', '1.0']")).get("AppStatus"));
        // Two arguments instead of three give an error object that still carries the app id.
        assertEquals("{\"AppID\":\"A1\",\"ErrorStatus\":\"Invalid Data\"}", app.call("NativePlugin", "applicationCheck", "['A1', 'x']").message(0));
    }

    @Test
    public void installApplicationDownloadsTheApkIntoAppFilesAndOpensTheInstallerOnlyWhenItGotOne() throws Exception {
        // A seeded generator gives the same 20 000 bytes on each run.
        byte[] apk = new byte[20000];
        new java.util.Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            App app = App.start();
            app.call("NativePlugin", "installApplication", "['A7', 'http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk']");
            // Polls up to 100 steps of 0.1 s, about ten seconds, until the installer activity
            // appears.
            for (int i = 0; i < 100 && app.started.isEmpty(); i++) {
                app.waitSeconds(0.1);
            }

            // The download is stored under the app's files directory as download/ plus the app id.
            File file = new File(app.activity.getFilesDir(), "download/A7");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            Intent installer = app.started.get(0);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The file goes to the installer as a content URI of the app's FileProvider, with read
            // permission granted so the installer can open it.
            assertEquals("content://com.galravo.ProtoEngine.fileprovider/download/A7", installer.getDataString());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            assertEquals("application/vnd.android.package-archive", installer.getType());

            // No context matches this path, so the server answers 404 and no installer may be
            // started.
            app.call("NativePlugin", "installApplication", "['A8', 'http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk']");
            app.waitSeconds(1);
            assertEquals(1, app.started.size());
        } finally {
            // Stops the server even when an assertion fails, freeing the port.
            server.stop(0);
        }
    }

    @Test
    public void openApplicationLaunchesAnInstalledAppAndFailsForOneWithoutLaunchIntent() throws Exception {
        App app = App.start();

        app.call("NativePlugin", "openApplication", "['A1', 'com.galravo.ProtoEngine']");
        // The launch intent of the app's own package names MainActivity.
        assertEquals(MainActivity.class.getName(), app.started.get(0).getComponent().getClassName());
        Call missing = app.call("NativePlugin", "openApplication", "['A2', 'com.example.none']");
        // A package without a launch intent gives ERROR and starts nothing, so the count stays at
        // one.
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.result(0).getStatus());
        assertEquals(1, app.started.size());
    }

    @Test
    public void preventAndAllowDeviceSleepSetAndClearKeepScreenOn() throws Exception {
        App app = App.start();
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        app.call("NativePlugin", "preventDeviceSleep", "[]");
        // Masking keeps only the keep-screen-on bit: the flag itself when set, 0 once cleared.
        assertEquals(keepScreenOn, app.activity.getWindow().getAttributes().flags & keepScreenOn);
        app.call("NativePlugin", "allowDeviceSleep", "[]");
        assertEquals(0, app.activity.getWindow().getAttributes().flags & keepScreenOn);
    }

    @Test
    public void openUrlStartsTheBrowserOnlyForOneArgument() throws Exception {
        App app = App.start();

        app.call("NativePlugin", "openURL", "['https://example.com/page']");
        // A second argument makes the call start nothing, so one activity is started in all.
        app.call("NativePlugin", "openURL", "['https://example.com/a', 'b']");
        assertEquals(1, app.started.size());
        assertEquals(Intent.ACTION_VIEW, app.started.get(0).getAction());
        assertEquals("https://example.com/page", app.started.get(0).getDataString());
    }

    @Test
    public void minimizeAppMovesTheTaskToBack() throws Exception {
        App app = App.start();

        // The answer is an empty JSON object.
        assertEquals("{}", app.call("NativePlugin", "minimizeApp", "[]").message(0));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }
}
