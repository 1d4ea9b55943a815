package com.garderen.cds.client.beans;

import com.garderen.cds.client.impl.LocalConfigImpl;

/**
 * A bean to manage the local configuration for your iContent installation.
 * Provides several methods for retrieving various configuration values.
 *
 */
public class LocalConfig {
    private LocalConfigImpl impl;

    public LocalConfig() {
        // The bean keeps no configuration of its own; every getter reads through the object from
        // LocalConfigImpl.getInstance().
        impl = LocalConfigImpl.getInstance();
    }

    /**
     * Get the database server name where sysobject tables are stored
     *
     * @return database server name
     */
    public String getSysDBServerName() {
        // The four sysobject getters all pass false to the impl; the content, template and visitor
        // getters take no argument.
        return impl.getSysDBServerName(false);
    }

    /**
     * Get the database schema name where you site's structural information are stored
     *
     * @return database schema name
     */
    public String getSysDBName() {
        return impl.getSysDBName(false);
    }

    /**
     * Get the JDBC driver name for the database where website's sysobject is stored.
     *
     * @return JDBC driver name
     */
    public String getSysJDBCDriverName() {
        // The public name says Sys while the impl method says System; both refer to the sysobject
        // database.
        return impl.getSystemJDBCDriverName(false);
    }

    /**
     * Get the JDBC URL used by the website to locate the database containing publishing
     * information of the your site
     *
     * @return JDBC URL for sysobject database
     */
    public String getSysJDBCUrl() {
        return impl.getSystemJDBCUrl(false);
    }

    /**
     * Get the database schema name where your site's content information are stored
     *
     * @return database schema name
     */
    public String getContentDBName() {
        return impl.getContentDBName();
    }

    /**
     * Get the database server name where content tables are stored
     *
     * @return database server name
     */
    public String getContentDBServerName() {
        return impl.getContentDBServerName();
    }

    /**
     * Get the database schema name where the templates locations are stored
     */
    public String getTemplateDBName() {
        return impl.getTemplateDBName();
    }

    /**
     * Get the database server name where template tables are stored
     *
     * @return template database server name
     */
    public String getTemplateDBServerName() {
        return impl.getTemplateDBServerName();
    }

    /**
     * Get the JDBC driver name for the database where website's content is stored
     *
     * @return JDBC driver name
     */
    public String getContentJDBCDriverName() {
        return impl.getContentJDBCDriverName();
    }

    /**
     * Get the JDBC URL used by the website to locate the database containing content
     * information of your site
     *
     * @return JDBC URL for content database
     */
    public String getContentJDBCUrl() {
        return impl.getContentJDBCUrl();
    }

    /**
     * Get the value of a specific config.
     *
     * @param config config key
     * @return config value
     */
    public String getConfigValue(String config) {
        // Delegates to getConfigValueInterpOnly rather than a plain lookup, so the result is
        // whatever that method returns for the key.
        return impl.getConfigValueInterpOnly(config);
    }

    /**
     * Get the database schema name where the visitor management data is stored
     *
     * @return visitor database schema name
     */
    public String getVisitorDBName() {
        return impl.getVisitorDBName();
    }

    /**
     * Get the database server name where the visitor management data is stored
     *
     * @return visitor database server name
     */
    public String getVisitorDBServerName() {
        return impl.getVisitorDBServerName();
    }

    /**
     * Get the JDBC URL used by the website to locate the database containing visitor
     * management information of your site
     *
     * @return JDBC URL for visitor database
     */
    public String getVisitorJDBCUrl() {
        return impl.getVisitorJDBCUrl();
    }

    /**
     * Get the JDBC driver name for the database where website's visitor management data is stored
     *
     * @return visitor JDBC driver name
     */
    public String getVisitorJDBCDriverName() {
    	return impl.getVisitorJDBCDriverName();
    }

    /**
     * Get the APE id of this installation
     *
     * @return ape id
     */
    public String getAPEId() {
    	return impl.getAPEId();
    }
}
