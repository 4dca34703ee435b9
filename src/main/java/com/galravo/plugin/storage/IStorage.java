/*
 * String key-value store contract; the storage plugin calls initialize before any read, write,
 * clear or delete.
 */
package com.galravo.plugin.storage;

import android.content.Context;

interface IStorage {
    boolean writeKeyValue(String key, String value);
    String readValue(String key);
    boolean clear(String key);
    boolean delete(String key);
    void initialize(Context context);
}
