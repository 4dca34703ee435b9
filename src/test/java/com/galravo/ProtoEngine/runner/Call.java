package com.galravo.ProtoEngine.runner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of one cordova.exec call: prints each result as it arrives and keeps it.
 * Like Cordova's own CallbackContext, it drops results after one that does not keep the callback.
 */
public class Call extends CallbackContext {

    public final List<PluginResult> results = new ArrayList<>();
    private final String name;
    /**
     * Set once a result that does not keep the callback arrives; it never goes back to false.
     */
    private boolean finished;

    public Call(String name, CordovaWebView webView) {
        super(name, webView);
        this.name = name;
    }

    @Override
    public synchronized void sendPluginResult(PluginResult result) {
        // Later results are dropped unprinted, since the page would never see them.
        if (finished) {
            return;
        }
        finished = !result.getKeepCallback();
        results.add(result);
        // The status int is the ordinal of PluginResult.Status.
        App.print(name + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        // Wakes result() waiting on another thread.
        notifyAll();
    }

    /**
     * The n-th result (from 0), waiting up to ten seconds for it to come from another thread or
     * through the main looper, which is idled meanwhile.
     */
    public PluginResult result(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idled outside the lock so other threads can deliver results while main-looper work
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                if (results.size() > n) {
                    return results.get(n);
                }
                // Releases the lock for up to 50 ms, then idles the looper again.
                wait(50);
            }
        }
        // Null after ten seconds without it; tests rely on this to check no further result came.
        return null;
    }

    /** The n-th result's message: a JSON text, as the page receives it. */
    public String message(int n) throws InterruptedException {
        PluginResult result = result(n);
        return result == null ? null : result.getMessage();
    }
}
