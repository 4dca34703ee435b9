package com.galravo.plugin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Simple persistence storage using shared preference storage.
 */
class SharedPreferenceStorage implements IStorage {

    private Context mContext;

    /**
     * Initialize storage
     * @param context relative context
     */
    public void initialize(Context context) {
        // Only the context is kept; every call fetches the default preferences again, so all
        // instances share one store.
        mContext = context;
    }

    /**
     * Lets read a value from shared preferences
     * @param key name of values
     * @return appropriate string value
     */
    public String readValue(String key) {
        // Get some shared preferences
        SharedPreferences savedSession = PreferenceManager.getDefaultSharedPreferences(mContext);
        return savedSession.getString(key, null);
    }

    /**
     * Write a value for a key in to shared preferences
     * @param key name of value
     * @param sDataRef value to store
     * @return true if success
     */
    public boolean writeKeyValue(String key, String sDataRef) {
        // Get some writeable shared preferences
        SharedPreferences sessionStore = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sessionStore.edit();
        editor.putString(key, sDataRef);
        // commit() writes synchronously and returns whether it succeeded, unlike apply(), so the
        // boolean result is meaningful.
        return editor.commit(); // This is a blocking call
    }

    /**
     * Removes all values with prefix
     * @param prefix string prefix
     * @return true if success
     */
    public boolean clear(String prefix) {
        // Get some shared preferences
        SharedPreferences sessionStore = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sessionStore.edit();
        // getAll() returns a snapshot, so queuing removals on the editor while iterating is fine;
        // an empty prefix removes every key in the default store, not just those this class wrote.
        for (Map.Entry<String, ?> entry : sessionStore.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                editor.remove(entry.getKey());
            }
        }
        // This is a blocking call
        return editor.commit();
    }

    /**
     * Removes a value from storage
     * @param key key for deletion
     * @return true if success
     */
    public boolean delete(String key) {
        SharedPreferences sessionStore = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sessionStore.edit();
        // Removing a key that is absent still commits and normally returns true, unlike the file
        // storage, which returns false.
        editor.remove(key);
        // This is a blocking call
        return editor.commit();
    }
}
