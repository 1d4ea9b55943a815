package com.garderen.cds.client.beans;

/**
 * One named entry of a multi-value cookie: its values and the name of the cutter that encodes it.
 */
public class CookieChip {
    private String key;
    private String[] value;
    private String cutterName;

    public CookieChip(String key, String[] value, String cutterName) {
        this.key = key;
        this.value = value;
        this.cutterName = cutterName;
    }

    public String getKey() {
        return key;
    }

    public String[] getValue() {
        return value;
    }

    public String getCutterName() {
        return cutterName;
    }
}
