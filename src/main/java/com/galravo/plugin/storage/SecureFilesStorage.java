package com.galravo.plugin.storage;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Simple persistence storage using files in secure area
 */
class SecureFilesStorage implements IStorage  {

    private Context context;

    private String charset;

    private Map<String, Boolean> fileMap;

    private IStreamEncryption storageEncryption;

    private static final String SECURE_STORAGE_VERSION = "1";
    /**
     * Stored file names are the key plus ".sec1", so key "token" lives in "token.sec1"; changing
     * the suffix hides every existing file from the filter below.
     */
    private static final String SECURE_STORAGE_FILE_EXT = "." + "sec" + SECURE_STORAGE_VERSION;
    private static final String STORAGE_LOG_TAG = SecureFilesStorage.class.getSimpleName();

    private static final FilenameFilter SECURE_STORAGE_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(SECURE_STORAGE_FILE_EXT);
        }
    };

    /**
     * Secure file storage
     * @param charset String name of charset to use
     * @param storageEncryption Encryption object
     */
    SecureFilesStorage(String charset, IStreamEncryption storageEncryption) {
        this.storageEncryption = storageEncryption;
        this.charset = charset;
    }

    /**
     * Initialize storage
     *
     * @param mContext relative context
     */
    public void initialize(Context mContext) {
        this.context = mContext;
        // The map only tracks files ending in the suffix and is what clear() scans, so writes and
        // deletes must keep it in step with the directory.
        this.fileMap = new HashMap<>();

        // First time pre populate the file list for optimisation
        String[] files = context.getFilesDir().list(SECURE_STORAGE_FILENAME_FILTER);
        // list() returns null rather than an empty array if the files directory cannot be read,
        // and length would then throw.
        if (files.length > 0) {
            for (String filename: files) {
                fileMap.put(filename, true);
            }
        }
    }

    /**
     * Lets read a value from a file
     *
     * @param key name of values
     * @return appropriate string value
     */
    public String readValue(String key) {
        String sValue = null;

        File storageFile = getInternalStorageFile(context, key + SECURE_STORAGE_FILE_EXT);
        // A missing key reads as null; an empty stored value reads as an empty string, so callers
        // can tell them apart.
        if (!storageFile.exists()) {
            return null;
        }

        // Load value from the file
        FileInputStream fileInputStream = null;
        try {
            // Read info
            fileInputStream = new FileInputStream(storageFile);
            // Store decrypted value from stream
            byte[] decryptedData = storageEncryption.decryptData(fileInputStream);
            sValue = new String(decryptedData, charset);
        } catch (IOException e) {
            Log.e(STORAGE_LOG_TAG, String.format("Failed to retrieve value (%s) due to IO error", key));
            // IO failures are rethrown unchecked, so readValue never returns null for a file that
            // exists but cannot be read.
            throw new RuntimeException(e);
        } finally {
            closeQuietly(fileInputStream);
        }

        return sValue;
    }

    /**
     * Write a value for a key in to a file
     *
     * @param key      name of value
     * @param sDataRef value to store
     * @return true if success
     */
    public boolean writeKeyValue(String key, String sDataRef) {
        String keyExt = key + SECURE_STORAGE_FILE_EXT;
        File keyStorageFile = getInternalStorageFile(context, keyExt);
        // Now write into the file
        OutputStream fileOutputStream = null;
        try {
            // File doesn't exist lets create it
            if (!keyStorageFile.exists()) {
                keyStorageFile.createNewFile();
                // Only newly created files are added; overwriting an existing key leaves the map
                // entry as it was.
                fileMap.put(keyExt, true);
            }

            // Opening without append truncates the file, so a shorter value never leaves old
            // ciphertext behind.
            fileOutputStream = new FileOutputStream(keyStorageFile);
            // Store encrypted value to stream
            storageEncryption.encryptData(sDataRef.getBytes(charset), fileOutputStream);
            // Flush it out and close
            fileOutputStream.flush();
        } catch (IOException e) {
            Log.e(STORAGE_LOG_TAG, String.format("Failed to store value (%s) due to IO error", key));
            throw new RuntimeException(e);
        } finally {
            closeQuietly(fileOutputStream);
        }
        // Failure surfaces as an exception, so the result is true whenever this returns.
        return true;
    }

    /**
     * Removes all values with prefix
     *
     * @param prefix string prefix
     * @return true if success
     */
    public boolean clear(String prefix) {
        // Drop any files that match prefix
        Set<String> fileNames = fileMap.keySet();
        // Matches are copied out first because delete() removes from fileMap, and removing while
        // iterating its key set would throw ConcurrentModificationException.
        Vector<String> filesToDelete = new Vector<>(fileMap.size());

        // Collect files for delete
        for (String fileName: fileNames) {
            // Map keys carry the suffix, so the prefix is compared against "key.sec1" names; an
            // empty prefix matches every tracked file.
            if (fileName.startsWith(prefix)) {
                filesToDelete.add(fileName);
            }
        }

        // Delete all files found
        for (String fileName: filesToDelete) {
            // Names already end in the suffix, so delete() does not append it a second time.
            delete(fileName);
        }
        return true;
    }

    /**
     * Removes a value from storage
     *
     * @param key key for deletion
     * @return true if success
     */
    public boolean delete(String key) {
        // Accepts either a bare key or a full file name, so "a" and "a.sec1" both resolve to
        // "a.sec1".
        String keyExt = key + (key.endsWith(SECURE_STORAGE_FILE_EXT) ? "" : SECURE_STORAGE_FILE_EXT);
        File keyStorageFile = getInternalStorageFile(context, keyExt);
        if (keyStorageFile.exists()) {
            keyStorageFile.delete();
            // The map entry is dropped even if the file delete fails.
            fileMap.remove(keyExt);
            return true;
        }

        return false;
    }

    /**
     * Get a file with secured storage mode
     *
     * @param context  app context
     * @param fileName filename
     * @return file object
     */
    private static File getInternalStorageFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Close quietly resources
     *
     * @param resource closeable resource
     */
    private static void closeQuietly(Closeable resource) {
        try {
            if (null != resource) {
                resource.close();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Check if secure storage exist
     * @param context Appropriate app context
     * @return true if files with names produced by SecureFilesStorage exist
     */
    static boolean isSecureStorageExist(Context context) {
        // Works on the directory directly, without an initialized instance or its map.
        return (context.getFilesDir().list(SECURE_STORAGE_FILENAME_FILTER).length > 0);
    }

    /**
     * Purge secure storage: delete all related files
     * @param context Appropriate app context
     */
    static void purgeSecureStorage(Context context) {
        // Any live instance keeps stale map entries for files removed here.
        String[] files = context.getFilesDir().list(SECURE_STORAGE_FILENAME_FILTER);
        for (String filename: files) {
            SecureFilesStorage.getInternalStorageFile(context, filename).delete();
        }
    }
}
