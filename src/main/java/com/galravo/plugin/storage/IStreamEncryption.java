/*
 * Adds stream forms of encrypt and decrypt, so ciphertext can be written straight into, or read
 * from, a stream.
 */
package com.galravo.plugin.storage;

import java.io.InputStream;
import java.io.OutputStream;

interface IStreamEncryption extends IEncryption {
    void encryptData(byte[] data, OutputStream outputStream) throws KeyNotFoundException;
    byte[] decryptData(InputStream data )throws KeyNotFoundException;
}
