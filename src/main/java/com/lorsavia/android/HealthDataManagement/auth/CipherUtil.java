/*
 * Encrypts and decrypts byte streams and strings with AES in ECB mode with PKCS5 padding, using
 * one key built once when the class loads. Stream callers take a fresh Cipher from
 * getCipherInstance, initialise it with getKey, and pass it to encrypt or decrypt, which both feed
 * the data through transform. encryptStream does those steps in one call, and encrypt(String) uses
 * the same key for a short value turned into hex.
 */
package com.lorsavia.android.HealthDataManagement.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.lorsavia.android.HealthDataManagement.util.StringUtils;

/**
 * AES obfuscation of the on-disk JSON caches, and of the cdfdi value. The key is derived from a
 * constant app salt with SHA-256, so it is the same for every install; it hides the cache from a
 * casual reader and is no licence. ECB mode needs no IV, so a Cipher initialised with the key
 * alone both writes and reads the cache files.
 */
public class CipherUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String KEY_SALT = "com.lorsavia.android.HealthDataManagement/cache";

    /** True once the key has been made; until then nothing is encrypted. */
    public static boolean cipherLoaded = false;

    private static SecretKey key;

    static {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SALT.getBytes("UTF-8"));
            // Only the first 16 of the digest's 32 bytes are used, which makes an AES-128 key.
            key = new SecretKeySpec(digest, 0, 16, ALGORITHM);
            cipherLoaded = true;
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public static SecretKey getKey() {
        return key;
    }

    public static Cipher getCipherInstance() throws GeneralSecurityException {
        // Returns a new, uninitialised Cipher on each call; a Cipher holds state between update
        // and doFinal, so each stream needs its own.
        return Cipher.getInstance(TRANSFORMATION);
    }

    /**
     * Encrypts the stream with the given key and closes out.
     */
    public static void encryptStream(InputStream in, OutputStream out, Key key)
            throws IOException, GeneralSecurityException {
        Cipher cipher = getCipherInstance();
        cipher.init(Cipher.ENCRYPT_MODE, key);
        encrypt(in, out, cipher);
    }

    /**
     * Encrypts the stream with a cipher already in ENCRYPT_MODE. out is closed, so the final
     * block always reaches it.
     */
    public static void encrypt(InputStream in, OutputStream out, Cipher cipher)
            throws IOException, GeneralSecurityException {
        try {
            transform(in, out, cipher);
        } finally {
            // in is left open; only out is closed, and it is closed even when transform throws.
            out.close();
        }
    }

    /**
     * Decrypts the stream with a cipher in DECRYPT_MODE. Text that was not written by encrypt
     * fails with a GeneralSecurityException.
     */
    public static void decrypt(InputStream in, OutputStream out, Cipher cipher)
            throws IOException, GeneralSecurityException {
        transform(in, out, cipher);
        // Unlike encrypt, out is flushed but not closed, so the caller still owns it and must
        // close it.
        out.flush();
    }

    /**
     * Encrypts the UTF-8 bytes of plain with the app key, as lower-case hex, safe in a URL.
     */
    public static String encrypt(String plain) {
        try {
            Cipher cipher = getCipherInstance();
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // Padding makes the output a whole number of 16-byte blocks, and the hex has two
            // characters per byte: a 5-byte string gives one block, so 32 hex characters.
            return new String(StringUtils.toHex(cipher.doFinal(plain.getBytes("UTF-8"))));
        } catch (Exception x) {
            // Any failure, including a null key or a null plain, becomes an unchecked
            // IllegalStateException.
            throw new IllegalStateException("AES is not available", x);
        }
    }

    private static void transform(InputStream in, OutputStream out, Cipher cipher)
            throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // update may return null when the input does not yet fill a block; the held bytes come
            // out in a later update or in doFinal.
            byte[] part = cipher.update(buffer, 0, n);
            if (part != null) {
                out.write(part);
            }
        }
        // doFinal writes the last padded block when encrypting, or checks and strips the padding
        // when decrypting; without it the tail of the data would be lost.
        out.write(cipher.doFinal());
    }
}
