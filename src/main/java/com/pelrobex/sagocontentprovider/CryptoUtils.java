/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking and returning
 * Base64 text. The constructor derives a 128-bit key once from the HASH_KEY and SALT constants
 * with PBKDF2-HMAC-SHA1 and fixes the IV, so every instance holds the same key and IV, and encrypt
 * and decrypt can be called in any order.
 */
package com.pelrobex.sagocontentprovider;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String HASH_KEY = "HASH_KEY_PLACEHOLDER";
    private static final String SALT = "SALT_PLACEHOLDER";

    private final SecretKeySpec secretKey;
    private final IvParameterSpec ivParameterSpec;

    public CryptoUtils() throws Exception {
        byte[] saltBytes = SALT.getBytes(StandardCharsets.UTF_8);
        // 65536 iterations make each construction costly; 128 bits gives a 16-byte key, the size
        // AES-128 takes.
        PBEKeySpec spec = new PBEKeySpec(HASH_KEY.toCharArray(), saltBytes, 65536, 128);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        this.secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
        // The IV is the first 16 bytes of the derived key.
        this.ivParameterSpec = new IvParameterSpec(Arrays.copyOf(keyBytes, 16));
    }

    public String encrypt(String tokenToEncrypt) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // With key and IV fixed, a given token always encrypts to the same text.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        byte[] encryptedBytes = cipher.doFinal(tokenToEncrypt.getBytes(StandardCharsets.UTF_8));
        // Base64.DEFAULT wraps long output and ends it with a newline; decrypt decodes with the
        // same flag, so the two agree.
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    public String decrypt(String encryptedText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        byte[] decodedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] decryptedBytes = cipher.doFinal(decodedBytes);
        // trim() strips leading and trailing whitespace, so a token saved with such whitespace
        // comes back without it.
        return new String(decryptedBytes, StandardCharsets.UTF_8).trim();
    }
}
