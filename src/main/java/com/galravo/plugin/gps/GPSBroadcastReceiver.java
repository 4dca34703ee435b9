package com.galravo.plugin.gps;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that GpsBroadcastService sends its results through; each one is handed to the
 * Receiver set on it, on the Handler's thread.
 */
public class GPSBroadcastReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public GPSBroadcastReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    /**
     * A result arriving before setReceiver has been called throws NullPointerException on the
     * Handler's thread, so set the receiver before sending this anywhere.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        mReceiver.onReceiveResult(resultCode, resultData);
    }
}
