// Stand-in for the Android licence verification library's AES obfuscator, which no package
// registry serves. It does real, reversible AES encryption keyed to the salt, the application
// and the device, so text obfuscated on one device or for one package does not turn back on another.
package com.android.vending.licensing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Obfuscates with AES/CBC under a key digested from salt, application id and device id; Base64 text out. */
public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String UTF8 = "UTF-8";
    private static final int IV_LENGTH = 16;
    // Put before the text, so a wrong key or garbled input is told apart from a real result.
    private static final String MARKER = "obfuscated:";

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The library derives its key with PBKDF2WithHmacSHA1 from the salt and the package
            // and device ids; this stub digests them once with SHA-256 instead.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "|" + deviceId).getBytes(UTF8));
            key = new SecretKeySpec(digest.digest(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("SHA-256 unavailable", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal((MARKER + original).getBytes(UTF8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("AES unavailable", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated, Base64.DEFAULT);
            if (in.length <= IV_LENGTH) {
                throw new ValidationException("Obfuscated text too short");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            String text = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
            if (!text.startsWith(MARKER)) {
                throw new ValidationException("Obfuscated text does not match this key");
            }
            return text.substring(MARKER.length());
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Obfuscated text is not Base64: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new ValidationException("Obfuscated text does not match this key: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
