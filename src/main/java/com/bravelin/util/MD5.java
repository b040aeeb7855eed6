package com.bravelin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * MD5 digests of passwords in the form stored by the help desk: the prefix "{MD5}" followed by the
 * Base64 text of the digest of the UTF-8 bytes.
 */
public class MD5 {

    public static final String PREFIX = "{MD5}";

    /** Returns "{MD5}" plus the Base64 digest of the text; null gives null. */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("INTERNAL ERROR: MD5 digest not available: " + e, e);
        }
    }

    /** Digests the text unless it already carries the "{MD5}" prefix; null stays null. */
    public static String encryptIfUnencrypted(String text) {
        if (text == null || text.startsWith(PREFIX)) {
            return text;
        }
        return encrypt(text);
    }
}
