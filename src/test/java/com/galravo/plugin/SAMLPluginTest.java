/*
 * Tests that SAMLPlugin's clearCookie action empties the WebView CookieManager: a cookie set and
 * read back before the call must be gone afterwards.
 */
package com.galravo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import com.galravo.ProtoEngine.runner.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SAMLPluginTest {

    @Test
    public void clearCookieRemovesTheWebViewCookies() throws Exception {
        App app = App.start();
        CookieManager.getInstance().setCookie("https://sso.example.com", "session=abc");
        assertEquals("session=abc", CookieManager.getInstance().getCookie("https://sso.example.com"));

        // The message is JSON text, so the string OK arrives quoted.
        assertEquals("\"OK\"", app.call("SAMLPlugin", "clearCookie", "[]").message(0));
        assertNull(CookieManager.getInstance().getCookie("https://sso.example.com"));
    }
}
