package com.garderen.cds.client.beans;

import com.garderen.cds.client.impl.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBConnection {
    private DBConnectionManager manager;
    private static final Object nextIdLock = new Object();

    public DBConnection() {
        manager = DBConnectionManager.getInstance();
    }

    /**
     * Retrieve database connection from the pool. The connection
     * from the pool must be explicitly released using <code>freeConnection()</code> method.
     * The system-internal pool is an internal database connection pool and cannot be
     * retrieved through this method.
     *
     * @param name name of the pool
     * @return database connection
     * @exception SQLException connection cannot be retrieved
     */
    public Connection getConnection(String name) throws SQLException {
        // A null name throws NullPointerException. Any casing of system-internal is refused with
        // the same message an unknown pool would give.
        // disallow anyone to retrieve connection from system-internal pool.
        if (!name.equalsIgnoreCase("system-internal")) {
            return manager.getConnection(name);
        } else
            throw new SQLException("Requested pool: " + name + " does not exist");
    }

    /**
     * Release all connections in the pool.
     *
     * @exception SQLException database error occurs during the release of resources.
     */
    public void release() throws SQLException {
        manager.release();
    }

    /**
     * Return the database connection back to a pool.
     *
     * @param name name of the pool to return the connection back to
     * @param con connection to be returned to the pool
     */
    public void freeConnection(String name, Connection con) {
        manager.freeConnection(name, con);
    }

    /**
     * Retrieve a database connection with the specified connection parameters
     * from the pool.
     *
     * @param driverName JDBC Driver Classname
     * @param url JDBC URL
     * @param userName username for authentication
     * @param passWord password for authentication
     * @param poolName name of the pool for this connection
     *
     * @return database connection
     * @exception SQLException connection cannot be retrieved
     */
    public Connection getConnection(String driverName, String url, String userName, String passWord, String poolName) throws SQLException {
        return manager.getConnection(driverName, url, userName, passWord, poolName);
    }

    /**
     * Get Next Available ID for a table.
     *
     * Get next database ID in the sequence for a table. The id is managed in
     * a database table named <code>next_id</code>. This table records the
     * table name and the next available id in the sequence. The query and
     * update are run as one transaction. The entry for the table must
     * already exist in <code>next_id</code>.
     *
     * @param tableName name of the database table to get new id for
     * @return next available id in the sequence
     * @exception SQLException error occurred during the transaction
     */
    public int getNextID(String tableName) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String id = null;
        int nextId = 0;
        int rowUpdated = 0;
        int originalTransactionLevel;
        String sStr =
            "select id from next_id " +
            "where tblName = ?";

        // Uses the pool named "system", which the check in getConnection(String) does not block.
        // One call at a time reads and updates next_id, so concurrent callers never get the same id.
        synchronized (nextIdLock) {
            try {
                con = manager.getConnection("system");
                originalTransactionLevel = con.getTransactionIsolation();
                // With autocommit off, the select and the update commit or roll back together.
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                con.setAutoCommit(false);

                stmt = con.prepareStatement(sStr);
                stmt.setString(1, tableName);
                rs = stmt.executeQuery();
                rs.next();
                id = rs.getString("id");
                stmt.close();

                // The id column is read as a string; a non-numeric value throws NumberFormatException,
                // which the catch turns into SQLException.
                nextId = Integer.parseInt(id) + 1;
                sStr =
                    "update next_id set id = ?" +
                    " where tblName = ?";

                stmt = con.prepareStatement(sStr);
                stmt.setInt(1, nextId);
                stmt.setString(2, tableName);
                rowUpdated = stmt.executeUpdate();
                stmt.close();

                // Anything but exactly one updated row rolls back, so the stored id is left unchanged.
                if (rowUpdated != 1) {
                    con.rollback();
                    throw new SQLException("Failed to execute: " + sStr);
                }

                con.commit();
                con.setAutoCommit(true);
            } catch (Exception e) {
                // Every failure, including the row-count check above, surfaces as SQLException
                // carrying only the message. The transaction is rolled back and the connection goes
                // back to the pool as autocommit.
                if (con != null) {
                    try {
                        con.rollback();
                        con.setAutoCommit(true);
                    } catch (SQLException e2) {
                    }
                    manager.freeConnection("system", con);
                }
                throw new SQLException(e.getMessage());
            }
        }

        // Restores the caller's isolation level before the connection goes back to the pool.
        con.setTransactionIsolation(originalTransactionLevel);
        manager.freeConnection("system", con);

        // Example: a stored id of 41 is updated to 42 and 41 is returned.
        return (nextId - 1); // want to return id, not next id.
    }

}
