package com.garderen.common.client.util;

import com.garderen.cds.client.impl.LocalConfigImpl;

/**
 * Database helpers that depend on the config.
 */
public class DBUtil {
    private LocalConfigImpl config;

    public DBUtil(LocalConfigImpl config) {
        this.config = config;
    }

    /**
     * The name under which a system table is reached from the content connection: qualified with
     * the system database's configured name, or unchanged when none is configured.
     */
    public String sysUserTableName(String table) {
        String sysDbName = config.getSysDBName(false);
        if (sysDbName == null || sysDbName.length() == 0) return table;
        return sysDbName + "." + table;
    }
}
