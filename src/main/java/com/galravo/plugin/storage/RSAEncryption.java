/*
 * Wraps small byte arrays, such as AES keys, with an RSA-2048 key pair kept in the Android
 * keystore under one fixed alias. initialize creates the pair only when the alias is absent. After
 * that, encryptData uses the certificate's public key and decryptData uses the private key. Each
 * call reloads the keystore entry; when the entry is gone, both throw KeyNotFoundException rather
 * than a wrapped error. One static PKCS#1 Cipher is shared and locked for each init and doFinal
 * pair.
 */
package com.galravo.plugin.storage;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

final class RSAEncryption implements IEncryption {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "QMC_RSA_KEY";

    private static final String ENCRYPTION_MODE = "ECB";
    private static final String ENCRYPTION_PADDING = "PKCS1Padding";
    private static final String ENCRYPTION_ALGORITHM = "RSA";
    private static final String ENCRYPTION_CIPHER_ALGORITHM = ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_MODE + "/" + ENCRYPTION_PADDING;

    /**
     * A Cipher holds state between init and doFinal, so every use below is synchronized on this
     * one instance.
     */
    private static final Cipher CIPHER ;

    /**
     * With PKCS#1 v1.5 padding, a 2048-bit key takes at most 256 - 11 = 245 input bytes per call,
     * which is enough for a 32-byte AES key.
     */
    private static final int ENCRYPTION_KEY_SIZE = 2048;
    
    static
    {

        try {
            CIPHER = Cipher.getInstance(ENCRYPTION_CIPHER_ALGORITHM);

        } catch (Exception e)  {
            throw new RuntimeException(e);
        }
    }

    public int getKeySize()
    {
        return ENCRYPTION_KEY_SIZE;
    }

    public void initialize(Context context)
    {
        try {
            KeyStore store = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // The Android keystore needs no stream or password; load(null, null) just opens it.
            store.load(null, null);
            boolean containsRSAKey = store.isKeyEntry(KEY_ALIAS);
            // Runs on every plugin start but generates a pair only when none exists, so data
            // wrapped earlier stays decryptable.
            if (!containsRSAKey) {
                createKeyPair(context, KEY_ALIAS);
            }
        } catch (Exception ex) {

            throw new RuntimeException(ex);
        }
    }

    public byte[] encryptData(byte[] data) throws KeyNotFoundException {

        try{
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null, null);
            // getEntry returns null when the alias is missing, and that case becomes
            // KeyNotFoundException below.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            if(entry!=null)
            {
                synchronized (CIPHER)
                {
                    // Encryption needs only the public key, taken from the self-signed certificate
                    // stored with the pair.
                    CIPHER.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
                    return CIPHER.doFinal(data);
                }
            }
            else
            {
                throw new KeyNotFoundException("RSAEncryption Key cannot be found, possibly caused by user removed device password");
            }


        }
        catch (KeyNotFoundException ex)
        {
            throw ex;
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }

    }

    public byte[] decryptData(byte[] data)throws KeyNotFoundException {

        try {

            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null, null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

            if (entry != null) {


                synchronized (CIPHER) {
                    // Decryption must use the matching private key; data wrapped by a different
                    // pair fails in doFinal and is rethrown as RuntimeException.
                    CIPHER.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                    return CIPHER.doFinal(data);
                }
            } else {
                throw new KeyNotFoundException("RSAEncryption Key cannot be found, possibly caused by user removed device password");
            }
        }
        catch (KeyNotFoundException ex)
        {
            throw ex;
        }
        catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    private static void createKeyPair(Context context, String alias) throws Exception{
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);
        String subject = String.format("CN=%s, OU=%s", alias, context.getPackageName());

        // The pair is marked as needing encryption at rest, which ties it to the device's secure
        // lock screen. The subject and serial number only fill the self-signed certificate.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal(subject))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setEncryptionRequired()
                .setKeySize(ENCRYPTION_KEY_SIZE)
                .setKeyType(ENCRYPTION_ALGORITHM)
                .build();

        // Generating through the AndroidKeyStore provider stores the pair under the alias, so the
        // returned pair itself is not kept.
        KeyPairGenerator gen = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM, KEYSTORE_PROVIDER);
        gen.initialize(spec);
        gen.generateKeyPair();

    }

    /**
     * Returns null when no entry exists for the alias.
     */
    private static KeyStore.PrivateKeyEntry getKeyStoreEntry(String alias) throws Exception
    {

        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null, null);
        return (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
    }

}
