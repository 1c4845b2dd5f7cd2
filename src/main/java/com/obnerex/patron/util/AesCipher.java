/*
 * Turns text into uppercase hex ciphertext and back with AES. The key is the SHA-256 digest of a
 * seed string's bytes. The public encrypt and decrypt run seed to key, text bytes through the
 * cipher, and cipher bytes to or from hex. encryptSafe and decryptSafe first hash the caller's key
 * to a lowercase MD5 hex string, use that as the seed, and turn every exception into an empty
 * result. Both directions must use the same seed, because hexToBytes only reverses the
 * two-digits-per-byte encoding that toHex produces.
 */
package com.obnerex.patron.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Throws on any crypto failure. The seed and cleartext are read with the platform default
     * charset, so decrypt returns the same text only when both sides share that charset.
     */
    public static String encrypt(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawKey = AesCipher.deriveKey(seed.getBytes());
        byte[] result = AesCipher.encryptBytes(rawKey, cleartext.getBytes());
        return AesCipher.toHex(result);
    }

    /**
     * The same seed bytes always give the same key, which is what lets decrypt rebuild it without
     * storing it.
     */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        // A 256-bit key from the seed itself: a seeded SHA1PRNG is not repeatable on current hosts.
        return MessageDigest.getInstance("SHA-256").digest(seed);
    }

    private static byte[] encryptBytes(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Only the algorithm name is given, so mode and padding are the provider defaults, and
        // decryptBytes relies on getting those same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    /**
     * Null input gives an empty string. Otherwise each byte becomes two uppercase hex digits, so
     * 16 ciphertext bytes become 32 characters.
     */
    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            AesCipher.appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String hexDigits = "0123456789ABCDEF";
        // The mask after the shift removes sign extension. For b = -1 (0xFF), b >> 4 is -1 and &
        // 0x0f gives 15, so the pair written is "FF".
        sb.append(hexDigits.charAt((b >> 4) & 0x0f)).append(hexDigits.charAt(b & 0x0f));
    }

    public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawKey = AesCipher.deriveKey(seed.getBytes());
        byte[] enc = AesCipher.hexToBytes(encrypted);
        byte[] result = AesCipher.decryptBytes(rawKey, enc);
        // Decoded with the platform default charset, matching how encrypt read the cleartext.
        return new String(result);
    }

    /**
     * Reads two characters per byte and accepts either letter case. An odd trailing character is
     * ignored because length / 2 rounds down. For "FF", Integer.valueOf gives 255 and byteValue
     * narrows it to -1. A non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String str) {
        byte[] buf = new byte[str.length() / 2];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = Integer.valueOf(str.substring(j, j + 2), 16).byteValue();
            j += 2;
        }
        return buf;
    }

    private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, rethrowing the checked
     * exceptions as unchecked ones.
     */
    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(message.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported?", e);
        }
    }

    private static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // Integer.toHexString drops leading zeros, so values below 0x10 get a padding zero:
            // 0x0A becomes "0a", not "a".
            if ((b & 0xFF) < 0x10) sb.append("0");
            sb.append(Integer.toHexString(b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Returns "" when key or content is null or empty, or when encryption throws, so callers
     * cannot tell these cases apart from the result. The key passes through MD5 hex here and then
     * SHA-256 in deriveKey.
     */
    public static String encryptSafe(String key, String content) {
        String ret = "";
        try {
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(key)) {
                ret = AesCipher.encrypt(md5Hex(key), content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same contract as encryptSafe: any failed decrypt, including malformed hex, prints a stack
     * trace and returns "".
     */
    public static String decryptSafe(String key, String content) {
        String ret = "";
        try {
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(key)) {
                ret = AesCipher.decrypt(md5Hex(key), content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
