package com.garderen.common.client.util;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Appends debug lines to the helper's log file when its log level is 4 or more. A file past the
 * max size starts afresh. Logging never fails the caller.
 */
public class Log {
    public static final int DEBUG_LEVEL = 4;

    private static ILogHelper helper = null;
    private static long maxLogSize = 0;
    /** Set while this thread asks the helper, whose getters may log in turn. */
    private static ThreadLocal<Boolean> busy = new ThreadLocal<>();

    public static void setHelper(ILogHelper logHelper) {
        helper = logHelper;
    }

    public static void setMaxLogSize(long size) {
        maxLogSize = size;
    }

    public static void debug(String msg) {
        ILogHelper h = helper;
        if (h == null || busy.get() != null) return;
        busy.set(Boolean.TRUE);
        try {
            String file = (h.getLogLevel() >= DEBUG_LEVEL) ? h.getLogFile() : null;
            if (file == null || file.length() == 0) return;
            boolean append = maxLogSize <= 0 || new File(file).length() < maxLogSize;
            try (Writer w = new FileWriter(file, append)) {
                w.write(new Date() + " DEBUG " + msg + System.lineSeparator());
            }
        } catch (Exception e) {
            // no config for this thread, or the file cannot be written: nothing is logged
        } finally {
            busy.remove();
        }
    }
}
