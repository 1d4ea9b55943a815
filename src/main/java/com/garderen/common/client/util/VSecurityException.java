package com.garderen.common.client.util;

/**
 * A security error, such as a key that could not be made.
 */
public class VSecurityException extends Exception {
    public VSecurityException(String msg) {
        super(msg);
    }
}
