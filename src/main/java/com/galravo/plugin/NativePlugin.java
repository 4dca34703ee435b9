/*
 * Exposes device and app utilities to JavaScript by action name: a device report, checking,
 * installing and opening other packages, keep-screen-on toggling, opening a URL and moving the
 * task to the background. Every branch fills one shared data object that is reported through a
 * single success call, except deviceInfo, which reports and returns early. Any exception turns
 * into an error callback with its message. Installation downloads on an AsyncTask into a private
 * directory and then hands the file to the package installer through a FileProvider URI.
 */
package com.galravo.plugin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePlugin extends CordovaPlugin {

    /**
     * Positions in args: applicationCheck reads [AppID, package name, version], installApplication
     * reads [AppID, URL] and openApplication reads [AppID, package name], so APPKEY and URL share
     * index 1.
     */
    public final int APPID = 0;
    public final int APPKEY = 1;
    public final int URL = 1;
    public final int APPVERSION = 2;

    public final String OPEN = "Open";
    public final String UPDATE = "Update";
    public final String INSTALL = "Install";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
			try {
				// An action not listed below falls through with this object still empty and still
				// gets success.
				JSONObject data = new JSONObject();

				if (action.equals("deviceInfo")) {
					String deviceId = Secure.getString(cordova.getActivity().getContentResolver(), Secure.ANDROID_ID);
					String packageName = cordova.getActivity().getPackageName();
	            	PackageInfo pInfo = getPackage(packageName);

	            	// UUID and VendorUUID both carry ANDROID_ID; AppInstanceUUID comes from the
	            	// app's stored random UUID.
	            	data.put("UUID", deviceId);
					data.put("VendorUUID", deviceId);
					data.put("MultitaskingSupport", "Yes");
					data.put("AppInstanceUUID", getAppUUID());
					data.put("SystemName", "Android");
					data.put("Name", getDeviceName());
					data.put("Model", Build.MODEL);
					data.put("ModelLocalized", Build.MODEL);
					data.put("Brand", Build.BRAND);
					data.put("Serial", Build.SERIAL);
					data.put("Manufacturer", Build.MANUFACTURER);
					data.put("SystemVersion", Build.VERSION.SDK_INT);
					data.put("BatteryLevel", getBatteryLevel());
					data.put("BatteryStatus", getBatteryStatus());
					data.put("DiskSpaceTotal", getTotalSpace());
					data.put("DiskSpaceAvailable", getRemainingSpace());
					data.put("MacAddress", getMACAddress());
					data.put("BuildVersion", pInfo.versionCode);
					data.put("ReleaseVersion", pInfo.versionName);
					data.put("ApplicationIdentifier", packageName);

					callbackContext.success(data);
					return true;
				}else if(action.equals("applicationCheck")){
					// AppID is read before the length check, so an empty args array throws
					// JSONException here and takes the error path.
					data.put("AppID", args.get(APPID));
					if(args.length() == 3){
						data.put("AppKey", args.get(APPKEY));
						
						PackageInfo pInfo = getPackage(args.getString(APPKEY));

						// Versions are compared as strings: with args ["7","pkg.a","2.1"], a
						// missing package gives Install, versionName "2.1" gives Open, and "2.0"
						// or "2.1.0" gives Update.
						if(pInfo == null)
							data.put("AppStatus", INSTALL);
						else if(args.getString(APPVERSION).equals(pInfo.versionName))
							data.put("AppStatus", OPEN);
						else
							data.put("AppStatus", UPDATE);
					} else{
						// A wrong argument count is not an error: success is still sent, carrying
						// ErrorStatus.
						data.put("ErrorStatus", "Invalid Data");
					}

					
				}else if(action.equals("installApplication")){
					data.put("AppID", args.get(APPID));
					// The download runs on a background task, so success is sent before the file
					// arrives.
					installApp(args.get(APPID).toString(), args.get(URL).toString());

				}else if(action.equals("openApplication")){
					data.put("AppID", args.get(APPID));
					openApp(args.getString(APPKEY));

				}else if(action.equals("preventDeviceSleep")){
					final Window cordovaWindow = cordova.getActivity().getWindow();
					// Window flags are changed on the UI thread; the runnable may only be queued,
					// so success can be sent before FLAG_KEEP_SCREEN_ON is applied.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cordovaWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});

				}else if(action.equals("allowDeviceSleep")){
					final Window cordovaWindow = cordova.getActivity().getWindow();
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cordovaWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});

				}
				else if(action.equals("openURL")){

					// With any other argument count this does nothing but still succeeds; if no
					// app handles the URI, startActivity throws and the error path reports it.
					if (args.length() == 1) { // url
						String url = args.getString(0);

						Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
						openBrowserIntent.setData(Uri.parse(url));

						cordova.getActivity().startActivity(openBrowserIntent);
					}

				}else if(action.equals("minimizeApp")){

					// Passing true moves the whole task back even when this activity is not the
					// task root.
					cordova.getActivity().moveTaskToBack(true);
				}

				callbackContext.success(data);
				return true;

			} catch (Exception e) {
				System.err.println("Exception: " + e.getMessage());
				callbackContext.error(e.getMessage());
				return false;
			}
    }
    
    
  public String getDeviceName() {
	  // Returns "" when BLUETOOTH is not granted or the device has no adapter.
	  if(!isPermissionGranted("android.permission.BLUETOOTH"))
		  return "";

      BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
      if(myDevice == null)
		  return "";
      String deviceName = myDevice.getName();

      return  deviceName;

  }    
  

  public void installApp( String appName, String urlName) {

	  new DownloadFilesTask(urlName, appName, cordova.getActivity()).execute();

  }
  
  
  public File DownloadFromUrl(String DownloadUrl, String fileName) {
      try {
          File root = new File(cordova.getActivity().getFilesDir(), "download");

          if(!root.exists())
              root.mkdirs();

          URL url = new URL(DownloadUrl);
          File file = new File(root, fileName);
          // A name such as "../app.apk" resolves outside the download directory and is rejected
          // with IOException, which is logged and becomes a null return.
          if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
              throw new IOException("Invalid file name: " + fileName);

          long startTime = System.currentTimeMillis();
          Log.d("DownloadManager", "download begining");
          Log.d("DownloadManager", "download url:" + url);
          Log.d("DownloadManager", "downloaded file name:"+ fileName);

          /* Open a connection to that URL. */
          URLConnection ucon = url.openConnection();

          /*
           * Define InputStreams to read from the URLConnection.
           */
          InputStream is = ucon.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          
          /* Read bytes to the Buffer until there is nothing more to read(-1). */
          ByteArrayBuffer baf = new ByteArrayBuffer(5000);
          int current = 0;
          // Bytes are read one at a time into a growable buffer, so the whole download is held in
          // memory before the file is written.
          while ((current = bis.read()) != -1) {
              baf.append((byte) current);
          }
          bis.close();


          /* Write the buffered bytes to the file. */
          FileOutputStream fos = new FileOutputStream(file);
          fos.write(baf.toByteArray());
          fos.flush();
          fos.close();
          // Integer division, so 2,500 ms logs as 2 sec.
          Log.d("DownloadManager", "download ready in"+ ((System.currentTimeMillis() - startTime) / 1000) + " sec");

          return file;

      } catch (IOException e) {
          Log.d("DownloadManager", "Error: " + e);
      }
      return null;

  }
  
  
  public void openApp( String packageName) {
	  Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
	  intent.addCategory(Intent.CATEGORY_LAUNCHER);
	  cordova.getActivity().startActivity(intent);
	  
  }
	
  
  /**
   * Returns null instead of throwing for a missing package; applicationCheck relies on that null
   * to report Install.
   */
  public PackageInfo getPackage(String packageName){
	  try {
		return cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
	  } catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
		return null;
	  }
 }


	/**
	 * null or "" gives ""; a string already starting in uppercase is returned unchanged, otherwise
	 * only the first character is raised, e.g. "pixel" becomes "Pixel".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0)
			return "";

		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Downloads on AsyncTask's background thread, then, on the UI thread, opens the file with the
	 * package installer. URL and name come from the constructor; the varargs passed to execute are
	 * ignored and the Long result is always 0.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
		File mFile;
		String mURL;
		String mFileName;
		Context mContext;

		public DownloadFilesTask(String url, String fileName, Context context) {
			mURL = url;
			mFileName = fileName;
			mContext = context;
		}

		@Override
		protected Long doInBackground(String... urls) {

			mFile = DownloadFromUrl(mURL, mFileName);

			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			  // A null mFile means the download failed, so no installer opens and nothing is
			  // reported back to JavaScript.
			  if (mFile == null)
				  return;
			  Intent intent = new Intent(Intent.ACTION_VIEW);
			  // The authority must match a FileProvider declared as package name +
			  // ".fileprovider"; the read grant lets the installer open the content URI.
			  intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mFile), "application/vnd.android.package-archive");
			  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			  mContext.startActivity(intent);
		  }
	}

	private boolean isPermissionGranted(String permission) {
		  int res = cordova.getActivity().getPackageManager().checkPermission(permission, cordova.getActivity().getPackageName());

		  return res == PackageManager.PERMISSION_GRANTED;
	}

	public float getBatteryLevel() {
		// A null receiver returns the current sticky battery intent without registering anything.
		// Level 90 of scale 200 gives 45.0; if either extra is absent, 50.0 is returned.
		Intent batteryIntent = cordova.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if(level != -1 && scale != -1)
			return ((float)level / scale) * 100.0f;
		else
			return 50.0f;
	}


	public String getBatteryStatus() {

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = cordova.getActivity().registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// CHARGING and FULL both count as "charging"; any other status, including a missing extra
		// (-1), is "not charging".
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

		return isCharging ? "charging" : "not charging";
	}


	public String getAppUUID(){
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences("com.galravo.WPMobile",
																			 Context.MODE_PRIVATE);

		// "DEFAULT" marks a missing value; the first call stores a random UUID with a synchronous
		// commit, so later calls return the same string until the app's data is cleared.
		String appUUID = prefs.getString("AppUUID", "DEFAULT");
		if(appUUID.equals("DEFAULT")){
			appUUID = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("AppUUID", appUUID);
			editor.commit();
		}

		return appUUID;
	}

	public String getRemainingSpace(){
		 File path = Environment.getExternalStorageDirectory();
		 StatFs stat = new StatFs(path.getPath());
	     long blockSize = stat.getBlockSize();
	     long availableBlocks = stat.getAvailableBlocks();

		// Available bytes over 1024³ as an unrounded double, e.g. 1,000,000 blocks of 4096 bytes
		// gives "3.814697265625 Gb".
		return String.valueOf((availableBlocks*blockSize)/1024.0/1024.0/1024.0)+" Gb";
	}


	public String getTotalSpace(){
	     File path = Environment.getExternalStorageDirectory();
         StatFs stat = new StatFs(path.getAbsolutePath());
         long blockSize = stat.getBlockSize();
         // The product is divided as a long before the cast, so the same 4,096,000,000 bytes
         // yields "3.0 Gb".
         long totalBlocks = stat.getBlockCount();

		// whole gigabytes, truncated
		return String.valueOf((double) (totalBlocks*blockSize/1073741824L))+" Gb";
	}

	public String getMACAddress(){
		if(!isPermissionGranted("android.permission.ACCESS_WIFI_STATE"))
			return "";

		WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		String macAddress = wInfo.getMacAddress();
		
		return macAddress;
	}
}
