/*
 * Copies a JSON object's top-level entries into a new string map; getString turns numbers,
 * booleans and nested values into text, and an empty object gives an empty map.
 */
package com.galravo.plugin.gps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
