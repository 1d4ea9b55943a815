package com.garderen.common.client.util;

/**
 * Reader of encrypted config passwords (those marked *_PASSWORD_ENCRYPTED=yes). Encrypted
 * passwords are not read here: baz always refuses.
 */
public class Foo {
    public static String baz(String encrypted) {
        throw new UnsupportedOperationException("Encrypted passwords are not read here.");
    }
}
