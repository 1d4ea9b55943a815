/*
 * Hands out pooled JDBC connections, keeping separate drivers, pools and a client count for each
 * JSP config id read from the page context. getInstance returns one shared manager and counts a
 * client for the current config id. The first client for an id reads the config, loads the drivers
 * and builds the named pools. getConnection borrows a connection from a pool by name and
 * freeConnection returns it to that pool. The last matching release closes idle connections and
 * deregisters the drivers for that id. Every method looks the current entry up again by config id,
 * so calls must run with the same config id in the page context.
 */
package com.garderen.cds.client.impl;

import com.garderen.common.client.util.VignettePageContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DBConnectionManager {
    /**
     * One manager object serves all config ids; all per-config state lives in dbConMgrMap.
     */
    private static DBConnectionManager instance;
    /**
     * Entries are added or replaced only inside the synchronized createDBConMgr, and no method
     * shown ever removes one.
     */
    private static Map dbConMgrMap = Collections.synchronizedMap(new HashMap());

    /**
     * Per-config-id state shared by every method of the manager and looked up through dbConMgrMap
     * on each call.
     */
    class DbConnectionManagerContents {
        /**
         * Number of getInstance calls for this config id not yet matched by release.
         */
        public int clients;
        /**
         * Set while at least one client holds the entry; release clears it, and the next
         * createDBConMgr then replaces the entry.
         */
        public boolean bInUse = false;

        /**
         * Loaded Driver instances keyed by driver class name, so a class used by several pools is
         * registered once and deregistered once.
         */
        public Hashtable drivers = new Hashtable();
        /**
         * DBConnectionPool objects keyed by pool name, such as "content" or "system".
         */
        public Hashtable pools = new Hashtable();
        // driver load failures, keyed by pool name
        public Hashtable driverExceptions = new Hashtable();
        /**
         * Applies to every pool built for this entry; init replaces it with the configured value
         * unless that value is -1.
         */
        public int maxConnections = 50;
        public LocalConfigImpl config;
    }

    public static boolean inUse() {

        String configID = VignettePageContext.getJspCfgId();
        // A missing entry is created by getInstance below, which also counts one more client for
        // this config id.
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            // this will create a dbConMgr if one does not already exist for the current configId
            DBConnectionManager.getInstance();
            // and the next time we do a lookup on the configId, we better get back a dbConMgr, or else.
            dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
            if (dbConMgr == null) {
                throw new IllegalStateException("DbConnectionManagerContents object not initialized");
            }

        }
        return dbConMgr.bInUse;
    }

    /**
     * Each call adds one client for the current config id, so each call needs one matching
     * release.
     */
    public static synchronized DBConnectionManager getInstance() {
        if (instance == null) {
            instance = new DBConnectionManager();
        }
        instance.createDBConMgr();
        return instance;
    }

    /**
     * The entry goes into the map before init() runs, because init and everything it calls look
     * the entry up again by config id and throw IllegalStateException if it is absent. An entry
     * whose last client released it is replaced by a new one, so drivers and pools are set up
     * again.
     */
    public synchronized void createDBConMgr() {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null || !dbConMgr.bInUse) {
            dbConMgr = new DbConnectionManagerContents();
            dbConMgr.bInUse = true;
            dbConMgrMap.put(configID, dbConMgr);
            init();
        }
        // Also runs for a fresh entry, so the first client leaves clients at 1.
        dbConMgr.clients++;
    }

    private DBConnectionManager() {
    }

    public void freeConnection(String name, Connection con) {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            throw new IllegalStateException("DbConnectionManagerContents object not initialized");
        }
        // A connection for an unknown pool name is dropped without error.
        DBConnectionPool pool = (DBConnectionPool) dbConMgr.pools.get(name);
        if (pool != null)
            pool.freeConnection(con);
    }

    /** Get a connection with w/out any timeout **/
    public Connection getConnection(String name) throws SQLException {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            throw new SQLException("DbConnectionManagerContents object not initialized");
        }
        // A stored driver load failure is only checked once the pool exists and is rethrown as the
        // same exception object on every call.
        DBConnectionPool pool = (DBConnectionPool) dbConMgr.pools.get(name);
        if (pool != null) {
            if (dbConMgr.driverExceptions.containsKey(name)) {
                throw (SQLException) dbConMgr.driverExceptions.get(name);
            } else {
                return pool.getConnection();
            }
        } else {
            throw new SQLException("Requested pool: " + name + " does not exist");
        }
    }

    /** Get a connection with timeout **/
    public Connection getConnection(String name, long time) throws SQLException {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            throw new SQLException("DbConnectionManagerContents object is not initialized");
        }
        // Unlike getConnection(name), this returns null for an unknown pool name and does not look
        // at driverExceptions.
        DBConnectionPool pool = (DBConnectionPool) dbConMgr.pools.get(name);
        if (pool != null) {
            return pool.getConnection(time);
        }
        return null;
    }

    public void reclaimConnections() {

    }

    /**
     * Each call undoes one getInstance. Only the call that brings clients to 0 ends the in-use
     * state, closes idle connections and deregisters drivers. Connections still checked out are
     * left alone.
     */
    public synchronized void release() throws SQLException {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            throw new SQLException("DbConnectionManagerContents object is not initialized");
        }
        // With clients at 3, the first two calls only decrement and return.
        if (--dbConMgr.clients != 0)
            return;
        // The entry stays in the map, so later lookups still find it until createDBConMgr replaces
        // it.
        dbConMgr.bInUse = false;

        Enumeration allPools = dbConMgr.pools.elements();
        while (allPools.hasMoreElements()) {
            DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();
            pool.release();
        }
        // The loop stops at the first driver that cannot be deregistered; any later drivers stay
        // registered.
        Enumeration allDrivers = dbConMgr.drivers.elements();

        while (allDrivers.hasMoreElements()) {
            Driver driver = (Driver) allDrivers.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                throw new SQLException("Can't deregister JDBC driver: " + driver.getClass().getName());
            }
        }
    }

    /**
     * Loading a driver is a no-op if the class name is already loaded for this configuration.
     * The first call for poolName creates its pool, later calls reuse it, and each takes a
     * connection from it.
     */
    public Connection getConnection(String driverName, String url, String userName, String passWord, String poolName) throws SQLException {
        // A driver that fails to load throws here, before any pool is created.
        loadDriver(driverName);
        createPool(poolName, url, userName, passWord);
        return getConnection(poolName);
    }

    private void createPools() {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);

        if (dbConMgr == null) {
            throw new IllegalStateException("DbConnectionManagerContents object is not initialized");
        }
        // The false argument selects the regular system credentials and URL; the internal set is
        // read with true further down.
        String sysUserName = dbConMgr.config.getSysDBUserName(false);
        String sysPassWord = dbConMgr.config.getSysDBPassword(false);
        String contentUserName = dbConMgr.config.getContentDBUserName();
        String contentPassWord = dbConMgr.config.getContentDBPassword();
        String visitorUserName = null;
        String visitorPassWord = null;

        // A NullPointerException from the visitor getters leaves both names null, so no visitor
        // pool is created.
        try { // this stops NullPointerExceptions if Vis DB stuff not set
            visitorUserName = dbConMgr.config.getVisitorDBUserName();
            visitorPassWord = dbConMgr.config.getVisitorDBPassword();
        } catch (NullPointerException npe) {
        }

        String contentDbType = dbConMgr.config.getContentDbType();
        String contentUrl = dbConMgr.config.getContentJDBCUrl();
        String systemDbType = dbConMgr.config.getSystemDbType();
        String systemUrl = dbConMgr.config.getSystemJDBCUrl(false);
        String visitorDbType = dbConMgr.config.getVisitorDbType();
        String visitorUrl = dbConMgr.config.getVisitorJDBCUrl();

        DBConnectionPool pool;

        // Each pool is built only when user, password and URL are all non-null and non-empty. A
        // pool is created even if its driver failed in init; getConnection(name) reports that
        // failure instead.
        if (visitorUserName != null && visitorPassWord != null && visitorUserName.length() > 0 && visitorPassWord.length() > 0 && visitorUrl != null && visitorUrl.length() > 0) {
            pool = new DBConnectionPool("visitor", visitorUrl, visitorUserName, visitorPassWord, dbConMgr.maxConnections, visitorDbType);
            dbConMgr.pools.put("visitor", pool);
        }

        if (sysUserName != null && sysPassWord != null && sysUserName.length() > 0 && sysPassWord.length() > 0 && systemUrl != null && systemUrl.length() > 0) {
            pool = new DBConnectionPool("system", systemUrl, sysUserName, sysPassWord, dbConMgr.maxConnections, systemDbType);
            dbConMgr.pools.put("system", pool);
        }

        if (contentUserName != null && contentPassWord != null && contentUserName.length() > 0 && contentPassWord.length() > 0 && contentUrl != null && contentUrl.length() > 0) {
            DBConnectionPool contentPool = new DBConnectionPool("content", contentUrl, contentUserName, contentPassWord, dbConMgr.maxConnections, contentDbType);
            dbConMgr.pools.put("content", contentPool);
        }

        // Second pass with true for the "system-internal" pool, which reuses the system database
        // type.
        sysUserName = dbConMgr.config.getSysDBUserName(true);
        sysPassWord = dbConMgr.config.getSysDBPassword(true);
        systemUrl = dbConMgr.config.getSystemJDBCUrl(true);

        if (sysUserName != null && sysPassWord != null && sysUserName.length() > 0 && sysPassWord.length() > 0 && systemUrl != null && systemUrl.length() > 0) {
            pool = new DBConnectionPool("system-internal", systemUrl, sysUserName, sysPassWord, dbConMgr.maxConnections, systemDbType);
            dbConMgr.pools.put("system-internal", pool);
        }
    }

    private void createPool(String poolName, String url, String userName, String passWord) {
        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);

        if (dbConMgr == null) {
            throw new IllegalStateException("DbConnectionManagerContents object is not initialized");
        }
        // The first call for a name wins, and later URLs or credentials for that name are ignored.
        if (dbConMgr.pools.containsKey(poolName))
            return;
        // A null dbType means newConnection never adds the sql7 property for pools built here.
        DBConnectionPool pool = new DBConnectionPool(poolName, url, userName, passWord, dbConMgr.maxConnections, null);
        dbConMgr.pools.put(poolName, pool);
    }

    /** initialization method **/
    private void init() {

        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);

        if (dbConMgr == null) {
            throw new IllegalStateException("DbConnectionManagerContents object is not initialized");
        }
        // Must run before any other step, since every later lookup reads dbConMgr.config.
        dbConMgr.config = LocalConfigImpl.getInstance();

        int maxConn = dbConMgr.config.getMaxDBConnections();
        // -1 keeps the default of 50.
        if (maxConn != -1)
            dbConMgr.maxConnections = maxConn;

        String driverName = null;

        // load up the content JDBC driver
        driverName = dbConMgr.config.getContentJDBCDriverName();
        // Driver failures are recorded per pool name instead of thrown, so init still finishes and
        // builds the remaining pools; the stored error surfaces at getConnection for that pool.
        if (driverName != null && driverName.length() > 0) {
            try {
                loadDriver(driverName);
            } catch (SQLException e) {
                dbConMgr.driverExceptions.put("content", e);
            }
        } else {
            SQLException e = new SQLException("The content JDBC driver class is missing from the config space");
            dbConMgr.driverExceptions.put("content", e);
        }

        // load up the system JDBC driver
        driverName = dbConMgr.config.getSystemJDBCDriverName(false);
        if (driverName != null && driverName.length() > 0) {
            try {
                loadDriver(driverName);

            } catch (SQLException e) {
                dbConMgr.driverExceptions.put("system", e);
            }
        } else {
            SQLException e = new SQLException("The system JDBC driver class is missing from the config space");
            dbConMgr.driverExceptions.put("system", e);
        }
        //load up visitor JDBC driver
        driverName = dbConMgr.config.getVisitorJDBCDriverName();
        if (driverName != null && driverName.length() > 0) {
            try {
                loadDriver(driverName);
            } catch (SQLException e) {
                dbConMgr.driverExceptions.put("visitor", e);
            }
        } else {
            SQLException e = new SQLException("The visitor JDBC driver class is missing from the config space");
            dbConMgr.driverExceptions.put("visitor", e);
        }

        // Runs last, after maxConnections is final, because each pool copies that value when it is
        // built.
        createPools();
    }

    private void loadDriver(String driverName) throws SQLException {

        String configID = VignettePageContext.getJspCfgId();
        DbConnectionManagerContents dbConMgr = (DbConnectionManagerContents) dbConMgrMap.get(configID);
        if (dbConMgr == null) {
            throw new IllegalStateException("DbConnectionManagerContents object is not initialized");
        }

        // Content and system may name the same class; the second loadDriver call returns at once.
        if (dbConMgr.drivers.containsKey(driverName))
            return;

        Driver driver = null;
        try {

            // Each reflective failure becomes an SQLException naming the class, which init stores
            // per pool.
            driver = (Driver) Class.forName(driverName).newInstance();
        } catch (ClassNotFoundException e) {
            throw new SQLException("Unable to load driver: " + driverName);
        } catch (InstantiationException e1) {
            throw new SQLException("Unable to instantiate driver class: " + driverName);
        } catch (IllegalAccessException e2) {
            throw new SQLException("IllegalAccess for driver class: " + driverName);
        }

        try {
            // The map entry is added only after registration succeeds, so release deregisters
            // exactly the drivers registered here.
            DriverManager.registerDriver(driver);
            dbConMgr.drivers.put(driverName, driver);
        } catch (Exception e) {
            throw new SQLException("Unable to register driver for driver class: " + driverName);
        }
    }

    /**
     * Keeps idle connections in FIFO order and counts the connections lent out; a maxConn of 0
     * means no limit.
     */
    class DBConnectionPool {
        /**
         * Connections currently lent out; it is not reduced when idle connections are closed.
         */
        private int checkedOut;
        private Vector freeConnections = new Vector();
        private int maxConn;
        private String name;
        private String password;
        private String URL;
        private String user;
        private String dbType; //determines whether to set sql7=true in newConnection

        public DBConnectionPool(String name, String URL, String user, String password, int maxConn, String dbType) {
            this.name = name;
            this.URL = URL;
            this.user = user;
            this.password = password;
            this.maxConn = maxConn;
            this.dbType = dbType;
        }

        /**
         * notifyAll wakes callers blocked in the timed getConnection so they can take this
         * connection.
         */
        public synchronized void freeConnection(Connection con) {
            freeConnections.addElement(con);
            checkedOut--;
            notifyAll();
        }

        public synchronized Connection getConnection() throws SQLException {
            Connection con = null;
            if (freeConnections.size() > 0) {
                // Oldest idle connection first.
                con = (Connection) freeConnections.firstElement();
                freeConnections.removeElementAt(0);
                try {
                    // A closed or unreadable connection is dropped and the call recurses to try
                    // the next one. The decrement cancels the recursive call's own increment, so
                    // with checkedOut at 2 the count goes 1, 2, then 3 at the end.
                    if (con == null || con.isClosed()) {
                        checkedOut--;
                        con = getConnection();
                    }
                } catch (Exception e) {
                    checkedOut--;
                    con = getConnection();
                }
            } else {
                // Only a new connection is limited by maxConn; an idle one is always handed out.
                // With maxConn 50 and 50 lent out, this throws.
                if (maxConn == 0 || checkedOut < maxConn) {
                    try {
                        con = newConnection();
                    } catch (Exception e) {
                        throw new SQLException("got exception from newConnection: " + e.getMessage());
                    }

                } else {
                    throw new SQLException("No more connections available in pool.");
                }
            }
            if (con != null)
                checkedOut++;

            return con;
        }

        /**
         * An exhausted pool waits for a freed connection instead of throwing. For example, with a
         * timeout of 5000, a wake at 2000 ms retries, and null is returned once 5000 ms have passed
         * since the start. A timeout of 0 waits until notified and then returns null.
         */
        public synchronized Connection getConnection(long timeout) throws SQLException {
            long startTime = new Date().getTime();
            Connection con;
            try {
                con = getConnection();
            } catch (SQLException e) {
                // only a pool without a free connection waits; other failures are thrown
                if (maxConn == 0 || checkedOut < maxConn)
                    throw e;
                con = null;
            }

            if (con != null) {
                return con;
            }

            while (con == null) {
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                }

                if ((new Date().getTime() - startTime) >= timeout) {
                    return null;
                }
                try {
                    con = getConnection();
                } catch (SQLException e) {
                    // While the pool is full the failure is ignored and the loop waits again.
                    if (maxConn == 0 || checkedOut < maxConn)
                        throw e;
                }
            }
            return con;
        }

        /**
         * Only idle connections are closed; connections still lent out stay open and checkedOut is
         * unchanged.
         */
        public synchronized void release() throws SQLException {
            Enumeration allConnections = freeConnections.elements();

            while (allConnections.hasMoreElements()) {
                Connection con = (Connection) allConnections.nextElement();
                try {
                    con.close();
                } catch (SQLException e) {
                    throw new SQLException("Can't close connection for pool " + name);
                }
            }
            freeConnections.removeAllElements();
        }

        private synchronized Connection newConnection() throws SQLException {
            Connection con = null;
            try {

                Properties props = new Properties();
                // Set some extra properties
                if ((this.dbType != null) && (this.dbType.compareTo("MSSqlServer") == 0)) {
                    props.setProperty("sql7", "true");

                }
                if (this.user != null) {
                    props.setProperty("user", this.user);
                }
                if (this.password != null) {
                    props.setProperty("password", this.password);
                }
                // Any failure, including a null URL, is rethrown as an SQLException that includes
                // the URL.
                con = DriverManager.getConnection(URL, props);
            } catch (Exception e) {
                throw new SQLException("Unable to create new connection. Url: " + this.URL + " Reason: " + e.getMessage());
            }
            return con;
        }
    }

}
