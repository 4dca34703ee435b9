/*
 * Byte-array encryption contract used by the RSA key wrapper and the AES layer;
 * KeyNotFoundException is unchecked and signals a missing keystore key.
 */
package com.galravo.plugin.storage;

import android.content.Context;

interface IEncryption {

    byte[] encryptData(byte[] data) throws KeyNotFoundException;
    byte[] decryptData(byte[] data) throws KeyNotFoundException;


    int getKeySize();
    void initialize(Context context);



    class KeyNotFoundException extends RuntimeException
    {

        KeyNotFoundException(String message)
        {
            super(message);
        }
    }

}
