/*
 * Reports the host activity's display characteristics to JavaScript as JSON. execute maps an
 * action name to one helper, and each helper returns an object with a single key (resolution holds
 * a nested width/height object). The "all" action runs every helper and merges their keys into one
 * object. Each helper catches its own exceptions and returns null, which execute treats the same
 * as an unknown action.
 */
package com.galravo.plugin;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galravo.ProtoEngine.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidScreen extends CordovaPlugin {	

	//boolean for DEBUG
	public static final boolean DEBUG = true;
	
	//Action constants
	public static final String ACTION_ALL = "all";
	public static final String ACTION_IS_TABLET = "isTablet";
	public static final String ACTION_SCREEN_SIZE = "screenSize";
	public static final String ACTION_DPI_STRING = "dpiString";
	public static final String ACTION_ORIENTATION = "orientation";
	public static final String ACTION_RESOLUTION = "resolution";
	public static final String ACTION_DPI_VALUE = "dpiValue";
	
	//Key constants
	public static final String KEY_IS_TABLET = "isTablet";
	public static final String KEY_SCREEN_SIZE = "screenSize";
	/**
	 * The DPI keys use snake_case, so the JSON key differs from the action that produces it, e.g.
	 * action dpiValue yields key dpi_value.
	 */
	public static final String KEY_DPI_STRING = "dpi_string";
	public static final String KEY_ORIENTATION = "orientation";
	public static final String KEY_RESOLUTION = "resolution";
	public static final String KEY_DPI_VALUE = "dpi_value";
	/**
	 * Width and height sit inside the resolution object, not at the top level.
	 */
	public static final String KEY_RES_WIDTH = "width";
	public static final String KEY_RES_HEIGHT = "height";
	
	//hashMap for screen size
	private static final Map<Integer, String> screenSizeMap;
	static {
		// Names for the size bits of Configuration.screenLayout; a size outside these five
		// constants has no entry.
		Map<Integer, String> ssMap = new HashMap<Integer, String>();
		ssMap.put(Configuration.SCREENLAYOUT_SIZE_UNDEFINED, "undefined");
		ssMap.put(Configuration.SCREENLAYOUT_SIZE_SMALL, "small");
		ssMap.put(Configuration.SCREENLAYOUT_SIZE_NORMAL, "normal");
		ssMap.put(Configuration.SCREENLAYOUT_SIZE_LARGE, "large");
		ssMap.put(Configuration.SCREENLAYOUT_SIZE_XLARGE, "xlarge");
		screenSizeMap = Collections.unmodifiableMap(ssMap);
	}
	
	//hashMap for DPI string
	private static final Map<Integer, String> densityStringMap;
	static {
		Map<Integer, String> ssMap = new HashMap<Integer, String>();
		// DENSITY_DEFAULT and DENSITY_MEDIUM are both 160, so the later put wins and 160 dpi reads
		// as "medium", never "default"; in-between densities such as 420 have no entry.
		ssMap.put(DisplayMetrics.DENSITY_DEFAULT, "default");
		ssMap.put(DisplayMetrics.DENSITY_LOW, "low");
		ssMap.put(DisplayMetrics.DENSITY_MEDIUM, "medium");
		ssMap.put(DisplayMetrics.DENSITY_HIGH, "high");
		ssMap.put(DisplayMetrics.DENSITY_XHIGH, "xhigh");
		ssMap.put(DisplayMetrics.DENSITY_XXHIGH, "xxhigh");
		ssMap.put(DisplayMetrics.DENSITY_XXXHIGH, "xxxhigh");
	 	ssMap.put(DisplayMetrics.DENSITY_TV, "tv");
		densityStringMap = Collections.unmodifiableMap(ssMap);
	}
	
	//hashMap for orientation
	private static final Map<Integer, String> orientationMap;
	static {
		Map<Integer, String> ssMap = new HashMap<Integer, String>();
		ssMap.put(Configuration.ORIENTATION_UNDEFINED, "undefined");
		ssMap.put(Configuration.ORIENTATION_LANDSCAPE, "landscape");
		ssMap.put(Configuration.ORIENTATION_PORTRAIT, "portrait");
		orientationMap = Collections.unmodifiableMap(ssMap);
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// data stays null for an unrecognised action, which makes execute return false without
		// touching the callback.
		JSONObject data = null;
		
		if (action.equals(ACTION_ALL)) { //all
			data = getScreenInfo();
		} else if (action.equals(ACTION_IS_TABLET)) { //isTablet
			data = isTablet();
		} else if (action.equals(ACTION_SCREEN_SIZE)) { //screenSize
			data = getScreenSize();
		} else if (action.equals(ACTION_DPI_STRING)) { //dpiString
			data = getDPIString();
		} else if (action.equals(ACTION_DPI_VALUE)) { //dpiValue
			data = getDPIValue();
		} else if (action.equals(ACTION_ORIENTATION)) { // orientation
			data = getOrientation();
		} else if (action.equals(ACTION_RESOLUTION)) { // resolution
			data = getResolution();
		}
		
		// A helper that caught an exception also yields null here, so the action returns false and
		// no callback is sent.
		if (data != null) {
			callbackContext.success(data);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies each helper's keys into one flat object; every helper uses a distinct key, so nothing
	 * is overwritten. A failed helper contributes null and is skipped, so the merged object can be
	 * partial, e.g. missing resolution if the display lookup threw.
	 */
	private JSONObject getScreenInfo() {	
		try {
			ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
			
			dataList.add(isTablet());
			dataList.add(getScreenSize());
			dataList.add(getDPIString());
			dataList.add(getDPIValue());
			dataList.add(getResolution());
			dataList.add(getOrientation());
			
			JSONObject data = new JSONObject();
			
			for (int i = 0; i < dataList.size(); i++) {
				JSONObject obj = dataList.get(i);
				if (obj != null) {
					Iterator<String> it = obj.keys();
					
					while (it.hasNext()) {
						String key = it.next();
						data.put(key, obj.get(key));
					}
				}
			}
			
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	private JSONObject isTablet() {
		try {
			JSONObject data = new JSONObject();
			
			if (DEBUG) System.out.println("isTablet : " + MainActivity.isTablet(cordova.getActivity()));
			// Stores the result of MainActivity.isTablet for the current activity; with DEBUG on
			// it is evaluated twice.
			data.put(KEY_IS_TABLET, MainActivity.isTablet(cordova.getActivity()));
			
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}

	private JSONObject getScreenSize() {	
		try {
			JSONObject data = new JSONObject();
			
			// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, dropping the other
			// flags packed into screenLayout.
			if (DEBUG) System.out.println("screen size : " + (cordova.getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
			if (DEBUG) System.out.println("screen size : " + screenSizeMap.get(cordova.getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
			// An unmapped size makes get return null, and org.json's put with a null value removes
			// the key, so success is still sent with an empty object.
			data.put(KEY_SCREEN_SIZE, screenSizeMap.get(cordova.getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
			
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	private JSONObject getOrientation() {
		try {
			JSONObject data = new JSONObject();
			
			if (DEBUG) System.out.println("orientation : " + orientationMap.get(cordova.getActivity().getResources().getConfiguration().orientation));
			// orientation is a plain value rather than a bit field, so it is looked up without a
			// mask; an unmapped value leaves the key absent.
			data.put(KEY_ORIENTATION, orientationMap.get(cordova.getActivity().getResources().getConfiguration().orientation));
		
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	private JSONObject getResolution() {
		try {
			JSONObject data = new JSONObject();
			
			Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();

			// getSize fills the Point with pixel dimensions, reported as ints, e.g.
			// {"resolution":{"width":1080,"height":1920}}.
			display.getSize(size);
			
			JSONObject resolution = new JSONObject();
			
			if (DEBUG) System.out.println("resolution : " + size.x + "x" + size.y);
			resolution.put(KEY_RES_WIDTH, size.x);
			resolution.put(KEY_RES_HEIGHT, size.y);
			data.put(KEY_RESOLUTION, resolution);
		
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	private JSONObject getDPIString() {
		try {
			JSONObject data = new JSONObject();
			
			DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();

			if (DEBUG) System.out.println("density dpi : " + metrics.densityDpi);
			if (DEBUG) System.out.println("density dpi string: " + densityStringMap.get(metrics.densityDpi));
			// densityDpi is the integer key for the lookup; as with screen size, an unmapped value
			// leaves the object empty.
			data.put(KEY_DPI_STRING, densityStringMap.get(metrics.densityDpi));
		
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	private JSONObject getDPIValue() {
		try {
			JSONObject data = new JSONObject();
			
			DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();

			if (DEBUG) System.out.println("dpi value : " + metrics.density);
			// density is the scale factor relative to 160 dpi, so 320 dpi gives 2.0 and 240 gives
			// 1.5; it is stored unrounded.
			data.put(KEY_DPI_VALUE, metrics.density);
		
			return data;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
}
