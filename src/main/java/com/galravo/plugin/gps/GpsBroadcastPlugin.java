/*
 * Cordova plugin that starts and stops a foreground location service and relays its results to one
 * kept-open JavaScript callback. A start request stores its arguments and asks for fine-location
 * permission if needed; otherwise it launches the service at once. When the permission comes back
 * granted, the saved arguments start the service then. The service is handed a result receiver
 * whose results arrive in onReceiveResult, which turns each bundle into JSON and sends it on the
 * held callback. A serviceStop message closes that callback and drops the receiver, so the next
 * start builds fresh ones.
 */
package com.galravo.plugin.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsBroadcastPlugin extends CordovaPlugin implements GPSBroadcastReceiver.Receiver {

    private CallbackContext mCallbackContext;
    /**
     * Intent extra names for the first, second and third argument objects, in that order.
     */
    private String[]        mParameterKeys = { "handlerParams", "extraParams", "customHeaders" };
    /**
     * Arguments of the latest start request, kept so the permission callback can start the service
     * with them.
     */
    private JSONArray       mARGS   = null;

    private GPSBroadcastReceiver mGpsBroadcastReceiver;
    
    private static final int GPS_BROADCAST_PLUGIN_REQUEST_CODE = 0xE00C;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    	
    	// The service is started for this request code only when the permission was granted.
    	switch(requestCode){
    		case GPS_BROADCAST_PLUGIN_REQUEST_CODE:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				startGPSService(mARGS);
    			break;
    	}
    }

    
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("startGpsBroadcast")) 
		{
			// Only the first start caller's context is kept. While it is held, later start calls
			// send their OK result on that first callback, and their own context gets nothing.
			if (mCallbackContext == null)
			{
				mCallbackContext = callbackContext;
			}
			
			mARGS = args;
			
	        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
	        {
	        	// This is asynchronous: the service starts later from onRequestPermissionResult,
	        	// and only if the permission is granted. The OK below is sent either way.
	        	cordova.requestPermission(this, GPS_BROADCAST_PLUGIN_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION);
	        }
	        else
	        {
	   			startGPSService(args);        	
	        }

			PluginResult pluginResult = new PluginResult(Status.OK);
			// Keeping the callback open lets every later location update reach the same JavaScript
			// success handler.
			pluginResult.setKeepCallback(true);
			mCallbackContext.sendPluginResult(pluginResult);
			
			return true;
		}
		else if (action.equals("stopGpsBroadcast")) 
		{
			Intent stopIntent = new Intent(cordova.getActivity() , GpsBroadcastService.class);
			stopIntent.setAction(GpsBroadcastService.STOPFOREGROUND_ACTION);
			// The held callback is not cleared here; it is released only when the service reports
			// serviceStop.
			cordova.getActivity().stopService(stopIntent);

			callbackContext.success();
			
			return true;
		}
		
		return false;
	}

	private void startGPSService(JSONArray args) throws JSONException {
		// GPS Broadcast Service
		if (mGpsBroadcastReceiver == null)
		{
			mGpsBroadcastReceiver = new GPSBroadcastReceiver(new Handler());
			mGpsBroadcastReceiver.setReceiver(this);
		}
		
		Intent startIntent = new Intent(cordova.getActivity(), GpsBroadcastService.class);
		startIntent.setAction(GpsBroadcastService.STARTFOREGROUND_ACTION);
		
		
        int length = args.length();
        if (length > 0)
        {
        	// Each argument object is sent as JSON text under the key of the same index. For
        	// example, [{"a":1},{"b":2}] gives handlerParams {"a":1} and extraParams {"b":2}.
        	for (int i = 0; i < length; ++i)
        	{
				JSONObject jsonObject = args.getJSONObject(i);
				startIntent.putExtra(mParameterKeys[i], jsonObject.toString());
        	}
        }

        startIntent.putExtra("receiver", mGpsBroadcastReceiver);
		cordova.getActivity().startService(startIntent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) 
	{
		// Results with any other result code are dropped without reaching JavaScript.
		if (resultCode == Activity.RESULT_OK) 
		{
			boolean keepCallback = true;
			
			JSONObject jsonData = new JSONObject();
			try 
			{
				// A bundle with an operation other than update or serviceStop is forwarded with
				// only its operation field.
				String operation = resultData.getString("operation");
				jsonData.put("operation", operation);
				if (operation.equals("update"))
				{
					jsonData.put("isGPS",     resultData.getBoolean("isGPS"));
					jsonData.put("resolved",  resultData.getLong( "resolved"));
					jsonData.put("latitude",  resultData.getDouble("latitude"));
					jsonData.put("longitude", resultData.getDouble("longitude"));
					jsonData.put("accuracy",  resultData.getFloat( "accuracy"));
				}
				else if (operation.equals("serviceStop"))
				{
					// serviceStop is the last message, so its callback is closed and the plugin's
					// references are cleared below.
					keepCallback = false;
				}
			} 
			catch (JSONException e) 
			{
				// A JSON failure still sends whatever fields were added before it.
				e.printStackTrace();
			}
			
			PluginResult pluginResult = new PluginResult(Status.OK, jsonData);
			pluginResult.setKeepCallback(keepCallback);
			mCallbackContext.sendPluginResult(pluginResult);

			if (!keepCallback)
			{
				mCallbackContext   = null;
				mGpsBroadcastReceiver = null;
			}
		}
	}


}
