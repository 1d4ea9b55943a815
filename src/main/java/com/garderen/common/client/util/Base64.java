/*
 * Encodes and decodes text as standard Base64 over its UTF-8 bytes. Both methods first pass the
 * key to noKey, so any non-null key throws IllegalArgumentException before any encoding or
 * decoding is done.
 */
package com.garderen.common.client.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of text (UTF-8). Only the null key, plain Base64, is served.
 */
public class Base64 {
    public static String encode(String value, String key) {
        noKey(key);
        return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value, String key) {
        noKey(key);
        return new String(java.util.Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static void noKey(String key) {
        if (key != null) throw new IllegalArgumentException("keyed Base64 is not supported");
    }
}
