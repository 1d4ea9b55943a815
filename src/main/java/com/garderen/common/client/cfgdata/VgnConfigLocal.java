package com.garderen.common.client.cfgdata;

/**
 * The configuration of the local installation, handed to CfgFactory. All it holds locally is the
 * cache file that CfgFactory reads.
 */
public class VgnConfigLocal {
    private static VgnConfigLocal local = new VgnConfigLocal();

    private VgnConfigLocal() {
    }

    public static VgnConfigLocal getVgnConfig() {
        return local;
    }
}
