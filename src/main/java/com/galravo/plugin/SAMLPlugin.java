/*
 * Clears every WebView cookie when JavaScript calls the clearCookie action, then reports success;
 * any other action returns false.
 */
package com.galravo.plugin;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SAMLPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		
		if ("clearCookie".equals(action)) {

			clearCookie();
			callbackContext.success();
			return true;
		}

		return false;
	}

	
	@SuppressWarnings("deprecation")
	public void clearCookie()
	{
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(cordova.getActivity());
		// Removal runs between startSync and stopSync, and the final sync call flushes the emptied
		// cookie store.
		cookieSyncMngr.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();
		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();  
	}
	
}
