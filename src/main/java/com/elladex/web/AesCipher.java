package com.elladex.web;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a fixed key and iv (ServerConfig.salt and ServerConfig.iv).
 */
public class AesCipher {

    /** AES key */
    private final byte[] key;

    /** Initialisation vector */
    private final byte[] iv;

    /**
     * @param key 16-byte AES key
     * @param iv 16-byte initialisation vector
     */
    public AesCipher(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * Encrypts bytes.
     * @param plain the plain bytes
     * @return the cipher bytes
     * @throws Exception when the cipher cannot work
     */
    public byte[] encrypt(byte[] plain) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
    }

    /**
     * Decrypts Base64 text.
     * @param base64 the Base64 of the cipher bytes
     * @return the plain bytes
     * @throws Exception when the text is not Base64 or does not decrypt
     */
    public byte[] decrypt(String base64) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT));
    }

    /** A cipher set up for the mode. */
    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
