package com.garderen.common.client.util;

/**
 * The installation's home and bin directories, as handed in by VgnInit.
 */
public class VSystem {
    private static String vgnHome = null;
    private static String vgnBinDir = null;

    public static void setVgnHome(String dir) {
        vgnHome = dir;
    }

    public static void setVgnBinDir(String dir) {
        vgnBinDir = dir;
    }
}
