/*
 * Tests the AndroidScreen plug-in through the App runner. Each test starts the app under
 * Robolectric, calls an action as the page would, and checks the JSON message of the first result.
 * Robolectric's default screen is expected to read as a normal-size, medium-density, portrait
 * phone.
 */
package com.galravo.plugin;

import static org.junit.Assert.assertEquals;

import com.galravo.ProtoEngine.runner.App;
import com.galravo.ProtoEngine.runner.Call;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AndroidScreenTest {

    @Test
    public void allGivesEveryScreenFactOfTheDefaultScreen() throws Exception {
        JSONObject all = new JSONObject(App.start().call("AndroidScreen", "all", "[]").message(0));

        assertEquals(false, all.get("isTablet"));
        assertEquals("normal", all.get("screenSize"));
        assertEquals("medium", all.get("dpi_string"));
        assertEquals(1.0, all.getDouble("dpi_value"), 0);
        assertEquals(320, all.getJSONObject("resolution").getInt("width"));
        assertEquals(470, all.getJSONObject("resolution").getInt("height"));
        assertEquals("portrait", all.get("orientation"));
        // Six keys in all, so a fact added to or dropped from the answer fails this test.
        assertEquals(6, all.length());
    }

    @Test
    public void singleActionGivesItsFactAndAnUnknownActionIsRefused() throws Exception {
        App app = App.start();

        assertEquals("{\"dpi_string\":\"medium\"}", app.call("AndroidScreen", "dpiString", "[]").message(0));
        Call unknown = app.call("AndroidScreen", "brightness", "[]");
        // App.call answers INVALID_ACTION when execute returns false; the status is compared by
        // ordinal because PluginResult keeps it as an int.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.result(0).getStatus());
    }

    /**
     * The qualifier gives this test alone an xxhdpi screen, which should read as "xxhigh".
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpiStringNamesAnExtraExtraHighDensity() throws Exception {
        assertEquals("{\"dpi_string\":\"xxhigh\"}", App.start().call("AndroidScreen", "dpiString", "[]").message(0));
    }
}
