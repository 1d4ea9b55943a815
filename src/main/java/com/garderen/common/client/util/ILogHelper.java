package com.garderen.common.client.util;

/**
 * Tells Log where and how much to write.
 */
public interface ILogHelper {
    public String getLogFile();

    public int getLogLevel();
}
