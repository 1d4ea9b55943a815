package com.garderen.common.client.cfgdata;

import java.util.Vector;

/**
 * A read-only view of the config variables of one installation.
 */
public interface IConfigSpace {
    /**
     * @param name full name of the variable, such as /cds-1-2-Site/ape/pg/CONTENT_DB_TYPE
     * @exception ConfigException the variable is absent or the config cannot be read
     */
    public ConfigResult getConfigVariable(String name) throws ConfigException;

    /**
     * @param path full name of a node, "/" for the root
     * @return the full names of the nodes directly below path
     * @exception ConfigException the config cannot be read
     */
    public Vector getChildNodes(String path) throws ConfigException;
}
