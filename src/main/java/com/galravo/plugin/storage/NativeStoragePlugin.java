/*
 * Cordova plugin that stores string values by key, choosing its backend at startup by whether the
 * device has a secure lock. On a secure device, values go to encrypted files whose per-value AES
 * keys are wrapped by a keystore RSA key, and plain shared-preference entries are moved over.
 * Otherwise shared preferences are used and any leftover secure files are deleted. set and get run
 * on Cordova's thread pool and answer later through their callback, while del and clr run on the
 * calling thread. Keys get a prefix chosen per call.
 */
package com.galravo.plugin.storage;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeStoragePlugin extends CordovaPlugin {

    private static final String STORAGE_LOG_TAG = "NativeStoragePlugin";
    private static final String STORAGE_ENCODING_CHARSET = "UTF-8";

    /**
     * Set once in pluginInitialize and used by every action; it is either the encrypted-file store
     * or the shared-preference store.
     */
    private IStorage storage;

    @Override
    protected void pluginInitialize()
    {
        try {
            Activity activity = cordova.getActivity();
            // Read once here; the choice holds until the plugin is next initialized.
            boolean isSecure = isDeviceSecure();

            if (isSecure) {
                IEncryption keyEncryption = new RSAEncryption();
                // The RSA key pair must exist before the AES layer can wrap keys with it.
                keyEncryption.initialize(activity);
                IStreamEncryption streamEncryption = new AESEncryption(keyEncryption);
                streamEncryption.initialize(activity);
                this.storage = new SecureFilesStorage(STORAGE_ENCODING_CHARSET, streamEncryption);
                this.storage.initialize(activity);
            } else {
                this.storage = new SharedPreferenceStorage();
                this.storage.initialize(activity);
            }

            if(isSecure) {
                // We only migrate data from shared preferences to file storage
                // We shall not migrate our data back to shared preferences when app are re-started with unsecured mode

                // migration shared pref -> secured files


                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                // Runs on every secure start. Entries moved earlier were removed from preferences,
                // so only newer ones are copied.
                encryptAllData(pref) ;
            }



            if(!isSecure && SecureFilesStorage.isSecureStorageExist(activity))
            {
                // Purge storage if we are re-launching app in unsecured mode
                SecureFilesStorage.purgeSecureStorage(activity);
            }

        } catch (Exception ex){
            // providing exception stackTrace would be good way to debug the root cause.

            Log.e(STORAGE_LOG_TAG, "Exception during plugin initialization: " + Log.getStackTraceString(ex));
            // Rethrown after logging, so the failure reaches the caller of pluginInitialize.
            throw ex;
        }


    }

    private boolean isDeviceSecure()
    {
        KeyguardManager km = (KeyguardManager) cordova.getActivity().getSystemService(Context.KEYGUARD_SERVICE);

        try
        {
            // isDeviceSecure is looked up by reflection; if it is missing or the call fails,
            // isKeyguardSecure is used instead.
            Method isDeviceSecure = km.getClass().getMethod("isDeviceSecure");
            return (boolean) isDeviceSecure.invoke(km);
        }
        catch( Exception ex)
        {
            return km.isKeyguardSecure();
        }
    }

    private void encryptAllData(SharedPreferences sharedPreferences)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Keys are copied as they stand, without the prefix the actions add.
        Map<String, ?> allEntries = sharedPreferences.getAll();

        try {
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

                String key = entry.getKey();
                // All other types are saved as empty string
                String value = "";

                // String entries keep their text, and Boolean entries become "true" or "false".
                if (entry.getValue().getClass().equals(String.class)) {
                    value = sharedPreferences.getString(key, "");
                } else if (entry.getValue().getClass().equals(Boolean.class)) {
                    boolean isTrue = sharedPreferences.getBoolean(key, false);
                    value = isTrue ? "true" : "false";
                }



                // Removals are applied only after every entry is written; if any write throws,
                // none are removed, and an entry whose write fails stays.
                if (storage.writeKeyValue(key, value))
                    editor.remove(key);

            }
        } catch (Exception ex)
        {
            Log.e(STORAGE_LOG_TAG, "Exception during migrating the old storage to secure storage: " + Log.getStackTraceString(ex));
            throw ex;
        }



        // apply saves the removals asynchronously.
        editor.apply();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
    {
        if(action.equals("set")){
            // set expects [key, value, flag]. A wrong count is reported through the callback and
            // also returns false.
            if(args.length() != 3){
                callbackContext.error("Invalid Parameter");
                return false;
            }

            try{
                // Unless the flag parses as true (ignoring case), the key gets the [QQ] prefix.
                // For example, ["token", "abc", "false"] stores under [QQ]token, while flag "true"
                // stores under token.
                final String key = ( Boolean.parseBoolean( args.getString(2)) ? "" : "[QQ]") + args.getString(0);
                final String val = args.getString(1);


                final CallbackContext innerCallbackContext = callbackContext;
                // Captured in locals, so the background task uses the store as it was when the
                // call arrived.
                final IStorage storage = this.storage;
                this.cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // writeKeyValue's boolean result is not checked; success is sent
                            // whenever no exception is thrown.
                            storage.writeKeyValue(key, val);
                            innerCallbackContext.success("Success");
                        } catch (IEncryption.KeyNotFoundException ex) {
                            Log.e(STORAGE_LOG_TAG,String.format( "Failed to store value (%s) due to encryption error: %s", key, Log.getStackTraceString(ex)));
                            innerCallbackContext.error("KEY_MISSING");
                        } catch (Exception ex) {
                            Log.e(STORAGE_LOG_TAG,String.format( "Failed to store value (%s) due to unknown error: %s", key, Log.getStackTraceString(ex)));
                            innerCallbackContext.error("UNKNOWN_ERROR");
                        }
                    }
                });



                // true only means the request was accepted; the outcome arrives later through the
                // callback.
                return true;
            }
            catch(JSONException e){
                callbackContext.error("JSON_EXCEPTION");
                return false;
            }
        }else if(action.equals("get")){
            // get expects [key, flag] and uses the same prefix rule as set, so a value is found
            // only with the flag it was stored with.
            if (args.length() != 2) {
                callbackContext.error("Invalid Parameter");
                return false;
            }
            try{
                final String key = (Boolean.parseBoolean( args.getString(1)) ? "" : "[QQ]") + args.getString(0);

                final CallbackContext innerCallbackContext = callbackContext;
                final IStorage storage = this.storage;
                this.cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String value = storage.readValue(key);
                            innerCallbackContext.success(value);
                        } catch (IEncryption.KeyNotFoundException ex) {
                            Log.e(STORAGE_LOG_TAG,String.format("Failed to retrieve value (%s) due to encryption error: %s", key, Log.getStackTraceString(ex)));
                            // A missing keystore key is reported as KEY_MISSING, distinct from
                            // UNKNOWN_ERROR.
                            innerCallbackContext.error("KEY_MISSING");
                        } catch (Exception ex) {
                            Log.e(STORAGE_LOG_TAG,String.format("Failed to retrieve value (%s) due to unknown error: %s", key, Log.getStackTraceString(ex)));
                            innerCallbackContext.error("UNKNOWN_ERROR");
                        }
                    }
                });


                return true;
            }catch(JSONException e){
                callbackContext.error("JSON_EXCEPTION");
                return false;
            }
        }else if(action.equals("del")){
            try{
                // del takes [key, flag], applies the same prefix rule and deletes synchronously.
                // The result of delete is ignored, and success is sent whenever no exception is
                // thrown.
                if(args.length() == 2){
                    String key = (Boolean.parseBoolean( args.getString(1)) ? "" : "[QQ]") + args.getString(0);
                    this.storage.delete(key);
                    callbackContext.success("Success");
                    return true;
                } else {
                    callbackContext.error("Invalid Parameter");
                    return false;
                }

            }catch(JSONException e){
                callbackContext.error("JSON_EXCEPTION");
                return false;
            }
        }else if(action.equals("clr")){
            try{
                if(args.length() == 1){
                    // clr always applies the [QQ] prefix and takes no flag, so it cannot address
                    // unprefixed keys.
                    String key = "[QQ]"+args.getString(0);
                    this.storage.clear(key);
                    callbackContext.success("Success");
                    return true;
                } else {
                    callbackContext.error("Invalid Parameter");
                    return false;
                }

            }catch(JSONException e){
                callbackContext.error("JSON_EXCEPTION");
                return false;
            }
        }
        // Unknown actions return false without calling the callback.
        return false;
    }
}
