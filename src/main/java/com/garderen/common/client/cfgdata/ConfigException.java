package com.garderen.common.client.cfgdata;

/**
 * Thrown by the config space when a variable is absent or the cache file cannot be read.
 */
public class ConfigException extends Exception {
    public ConfigException(String msg) {
        super(msg);
    }
}
