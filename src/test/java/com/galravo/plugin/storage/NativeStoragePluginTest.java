/*
 * Drives NativeStoragePlugin through App.call under Robolectric and checks both its answers and
 * what it leaves behind. Unsecured, values sit in the default SharedPreferences, under a "[QQ]"
 * key prefix unless the last argument is 'true'. After App.start(true) they sit in encrypted
 * "<key>.sec1" files in the files directory, and older prefixed preferences are moved into them.
 * Further tests cover starting unsecured after a secured run, a truncated file and a deleted key
 * pair.
 */
package com.galravo.plugin.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galravo.ProtoEngine.runner.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class NativeStoragePluginTest {

    /**
     * Sends the action and its single-quoted argument list to the plugin and returns the first
     * message of the answer, which arrives JSON-quoted, so success reads as "\"Success\"" in the
     * asserts.
     */
    private static String call(App app, String action, String args) throws Exception {
        return app.call("NativeStoragePlugin", action, args).message(0);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String[] secureFiles() {
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.endsWith(".sec1"));
    }

    @Test
    public void setAndGetKeepValuesUnderThePrefixUnlessRaw() throws Exception {
        App app = App.start();

        // The third argument picks the key form: 'false' stores under "[QQ]name" and 'true' stores
        // the bare key "token", as the preference reads below confirm.
        assertEquals("\"Success\"", call(app, "set", "['name', 'Ada', 'false']"));
        assertEquals("\"Success\"", call(app, "set", "['token', 't1', 'true']"));
        assertEquals("\"Ada\"", call(app, "get", "['name', 'false']"));
        assertEquals("\"t1\"", call(app, "get", "['token', 'true']"));
        assertEquals("Ada", preferences().getString("[QQ]name", null));
        assertEquals("t1", preferences().getString("token", null));
        assertFalse(preferences().contains("[QQ]token"));
        // Calls that lack the raw flag are refused with Invalid Parameter rather than given a
        // default.
        assertEquals("\"Invalid Parameter\"", call(app, "set", "['name', 'Ada']"));
        assertEquals("\"Invalid Parameter\"", call(app, "get", "['name']"));
    }

    @Test
    public void delRemovesOneValueAndClrAllWithThePrefix() throws Exception {
        App app = App.start();
        for (String key : new String[] {"a", "ab", "b"}) {
            call(app, "set", "['" + key + "', 'v', 'false']");
        }
        // The raw "ab" is a separate entry from the prefixed "[QQ]ab", so the store now holds four
        // keys.
        call(app, "set", "['ab', 'raw', 'true']");

        assertEquals("\"Success\"", call(app, "del", "['b', 'false']"));
        // clr matches by the start of the key, within the prefixed space only: 'a' takes "[QQ]a"
        // and "[QQ]ab", del has already taken "[QQ]b", and the raw "ab" survives as the sole
        // entry.
        assertEquals("\"Success\"", call(app, "clr", "['a']"));
        assertEquals("{ab=raw}", preferences().getAll().toString());
    }

    @Test
    public void secureDeviceKeepsValuesEncryptedAndMovesOldPreferencesIn() throws Exception {
        // Seeded before start so that the secured start finds them; the boolean comes back as the
        // string "true", and afterwards the preferences are empty.
        preferences().edit().putString("[QQ]old", "kept").putBoolean("[QQ]flag", true).commit();
        App app = App.start(true);

        assertEquals("\"Success\"", call(app, "set", "['secret', 'open sesame', 'false']"));
        assertEquals("\"open sesame\"", call(app, "get", "['secret', 'false']"));
        assertEquals("\"kept\"", call(app, "get", "['old', 'false']"));
        assertEquals("\"true\"", call(app, "get", "['flag', 'false']"));
        assertTrue(preferences().getAll().isEmpty());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "[QQ]secret.sec1");
        // ISO_8859_1 turns each byte into one char, so the file's bytes can be searched for the
        // plaintext whatever they are.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("open sesame"));

        // Only "[QQ]old" starts with 'o', so its file goes and the other two stay.
        assertEquals("\"Success\"", call(app, "clr", "['o']"));
        assertArrayEquals(new String[] {"[QQ]flag.sec1", "[QQ]secret.sec1"}, java.util.Arrays.stream(secureFiles()).sorted().toArray());
    }

    @Test
    public void startingUnsecuredPurgesTheEncryptedFiles() throws Exception {
        call(App.start(true), "set", "['secret', 'x', 'false']");
        assertEquals(1, secureFiles().length);

        App unsecured = App.start(false);
        // A key with no value answers an empty string, not an error.
        assertEquals("\"\"", call(unsecured, "get", "['secret', 'false']"));
        assertEquals(0, secureFiles().length);
    }

    @Test
    public void aDamagedEncryptedFileAnswersUnknownError() throws Exception {
        App app = App.start(true);
        call(app, "set", "['secret', 'open sesame', 'false']");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "[QQ]secret.sec1");
        byte[] data = Files.readAllBytes(file.toPath());
        // Dropping the last 5 bytes leaves a file that no longer decrypts.
        Files.write(file.toPath(), java.util.Arrays.copyOf(data, data.length - 5));

        assertEquals("\"UNKNOWN_ERROR\"", call(app, "get", "['secret', 'false']"));
    }

    @Test
    public void aMissingKeyPairAnswersKeyMissing() throws Exception {
        App app = App.start(true);
        call(app, "set", "['secret', 'x', 'false']");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the plugin's key pair gone, both get and set answer KEY_MISSING, so set does not
        // make a new pair.
        keyStore.deleteEntry("QMC_RSA_KEY");

        assertEquals("\"KEY_MISSING\"", call(app, "get", "['secret', 'false']"));
        assertEquals("\"KEY_MISSING\"", call(app, "set", "['secret', 'y', 'false']"));
    }
}
