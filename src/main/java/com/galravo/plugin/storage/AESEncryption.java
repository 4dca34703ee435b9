/*
 * Envelope encryption. Each call to encryptData makes a fresh random 256-bit AES key, encrypts the
 * data in CBC mode with a random IV, and wraps the AES key with the injected key encryption. The
 * output is three length-prefixed sections (IV, wrapped key, ciphertext), which decryptData reads
 * back in the same order to unwrap the key and decrypt. One static Cipher is shared by all
 * instances and locked for each init and doFinal pair. KeyNotFoundException from the key wrapper
 * passes through unchanged; other failures become RuntimeException.
 */
package com.galravo.plugin.storage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AESEncryption implements IStreamEncryption {


    private static final String ENCRYPTION_MODE = "CBC";
    private static final String ENCRYPTION_PADDING = "PKCS5Padding";
    private static final String ENCRYPTION_ALGORITHM = "AES";
    private static final String ENCRYPTION_CIPHER_ALGORITHM = ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_MODE + "/" + ENCRYPTION_PADDING;

    /**
     * Created once per process; if the algorithm is unavailable, the static initializer throws and
     * class loading fails.
     */
    private static final Cipher CIPHER ;

    private static final int ENCRYPTION_KEY_SIZE = 256;
    
    static
    {

        try {
            CIPHER = Cipher.getInstance(ENCRYPTION_CIPHER_ALGORITHM);

        } catch (Exception e)  {
            throw new RuntimeException(e);
        }
    }

    private IEncryption keyEncryption;

    public int getKeySize()
    {
        return ENCRYPTION_KEY_SIZE;
    }

    AESEncryption(IEncryption keyEncryption)
    {
        this.keyEncryption = keyEncryption;

    }

    @Override
    public void initialize(Context context)
    {
    }

    @Override
    public byte[] encryptData(byte[] data)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Example: 5 bytes of data with a 2048-bit RSA key wrapper give 4+16 (IV), 4+256 (wrapped
        // key) and 4+16 (one padded block), 300 bytes in all.
        encryptData(data, outputStream);
        return outputStream.toByteArray();
    }

    @Override
    public byte[] decryptData(byte[] data)
    {
        // Null and empty input come back as null and empty without touching the key wrapper.
        if(data==null)
            return null;
        if (data.length==0)
            return new byte[0];
        return decryptData(new ByteArrayInputStream(data));
    }

    public void encryptData(byte[] data, OutputStream outputStream)
    {
        try {
            SecretKeySpec keySpec = generateKey();
            byte[] iv, encryptedData;
            synchronized (CIPHER) {
                // No IV is passed, so init picks a random one, which getIV reads back. Both steps
                // must run under the same lock, because another thread could re-init the shared
                // cipher in between.
                CIPHER.init(Cipher.ENCRYPT_MODE, keySpec);
                iv = CIPHER.getIV();
                encryptedData = CIPHER.doFinal(data);
            }
            // The wrapped key's length depends on the key wrapper; with RSA-2048 it is 256 bytes.
            byte[] encryptedKey = keyEncryption.encryptData(keySpec.getEncoded());

            // This section order is the stored format; decryptData reads IV, key and then data in
            // exactly this order.
            writeSection(iv, outputStream);
            writeSection(encryptedKey, outputStream);
            writeSection(encryptedData, outputStream);
            outputStream.flush();
        } catch (IEncryption.KeyNotFoundException ex) {
            // Rethrown as is, so callers can tell a missing keystore key apart from other errors.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] decryptData(InputStream input)
    {
        try {

            // check if there are any data to decrypt
            if(input.available() == 0)
                return new byte[0];

            // A stream with nothing available decrypts to an empty array; otherwise the three
            // sections are read in write order.
            byte[] iv = readSection(input);
            byte[] encryptedKey = readSection(input);
            byte[] encryptedData = readSection(input);

            // The AES key is recovered through the key wrapper before the cipher is set up with
            // the stored IV.
            SecretKeySpec keySpec = new SecretKeySpec(keyEncryption.decryptData(encryptedKey), ENCRYPTION_ALGORITHM);

            synchronized (CIPHER)
            {
                CIPHER.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                return CIPHER.doFinal(encryptedData);
            }
        } catch (IEncryption.KeyNotFoundException ex) {
            throw ex;
        }
        catch (Exception ex){
            throw new RuntimeException(ex);
        }

    }

    private byte[] readSection(InputStream inputStream) throws IOException
    {
        byte[] sizeBytes = new byte[4];
        // The header is a 4-byte big-endian length, which is ByteBuffer's default order; for
        // example, bytes 00 00 01 00 give 256.
        if(inputStream.read(sizeBytes)!=4)
            throw new InvalidSectionSize("Section size header is not 4 byte");

        ByteBuffer byteBuffer = ByteBuffer.wrap(sizeBytes);

        int size = byteBuffer.getInt();
        // Negative sizes are rejected before the buffer is allocated.
        if(size<0)
            throw new InvalidSectionSize("Section size is less than 0, possibly section header is corrupted");

        byte[] data = new byte[size];



        int dataRead  = inputStream.read(data);
        // A single read must fill the whole section; fewer bytes throw InvalidSectionSize.
        if (dataRead != size)
            throw new InvalidSectionSize("The size of the section does not match the size header");
        return data;

    }

    private class InvalidSectionSize extends RuntimeException
    {
        InvalidSectionSize(String message)
        {
            super(message);
        }
    }

    private void writeSection(byte[] content, OutputStream outputStream) throws IOException
    {

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // The length goes out as 4 big-endian bytes ahead of the content.
        byteBuffer.putInt(content.length);

        outputStream.write(byteBuffer.array());
        outputStream.write(content);
    }


    private SecretKeySpec generateKey() throws Exception
    {
        final KeyGenerator keyGen = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
        // A new key is made on each call, so every encrypted value carries its own wrapped key.
        keyGen.init(ENCRYPTION_KEY_SIZE, new SecureRandom());
        final SecretKey key = keyGen.generateKey();
        return new SecretKeySpec(key.getEncoded(), ENCRYPTION_ALGORITHM);
    }



}
