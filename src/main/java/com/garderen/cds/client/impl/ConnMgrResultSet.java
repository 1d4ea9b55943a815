/*
 * Ties the return of a pooled connection to the end of reading the rows that came from it. Every
 * method except close() is a one-line pass-through, so cursor position, pending updates, warnings
 * and the wasNull flag all live in the wrapped driver result set. The only state the wrapper
 * changes itself is conn, which stays set until close() first runs and so marks whether the
 * connection is still held. Rows must be read before close(). After it, calls still reach the
 * closed driver result set, which under JDBC throws SQLException.
 */
package com.garderen.cds.client.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A result set read from a pooled connection. Every call goes to the wrapped result set; close()
 * also closes the statement and returns the connection to its pool.
 */
@SuppressWarnings("deprecation")
public class ConnMgrResultSet implements ResultSet {
    /**
     * Pool manager the connection goes back to. Together with poolName, it must name the pool that
     * conn was taken from, because freeConnection is told which pool receives it.
     */
    private DBConnectionManager connMgr;
    /**
     * Key of the pool in connMgr, passed unchanged to freeConnection on close.
     */
    private String poolName;
    /**
     * Set by the constructor and cleared by close(). While it is non-null the connection is still
     * checked out through this wrapper, and once it is null a further close() returns at once.
     */
    private Connection conn;
    /**
     * Statement that ran the query. It is closed together with rs, since closing a result set
     * alone leaves its statement open under JDBC.
     */
    private Statement stmt;
    /**
     * Driver result set that receives every call. It is never replaced, so it stays the target
     * even after close().
     */
    private ResultSet rs;

    /**
     * Takes over all three resources: from here on, close() on this object is the step that hands
     * conn back. No argument is checked, so a null rs or stmt shows up only as a
     * NullPointerException when first used.
     */
    public ConnMgrResultSet(DBConnectionManager connMgr, String poolName, Connection conn, Statement stmt, ResultSet rs) {
        this.connMgr = connMgr;
        this.poolName = poolName;
        this.conn = conn;
        this.stmt = stmt;
        this.rs = rs;
    }

    /**
     * Closes the result set and its statement and returns the connection to the pool, once.
     */
    public void close() throws SQLException {
        // Makes close() run once. After the first call conn is null, so later calls, for example
        // from both a caller and a try-with-resources block, return without touching rs, stmt or
        // the pool.
        if (conn == null) return;
        try {
            rs.close();
            stmt.close();
        } finally {
            // In finally so the connection goes back to its pool even when either close throws;
            // the SQLException still propagates afterwards.
            connMgr.freeConnection(poolName, conn);
            // Cleared after freeing, so even a failed close counts as done and this wrapper never
            // hands the connection to the pool twice.
            conn = null;
        }
    }

    /**
     * Row numbers start at 1, and a negative value counts back from the end: absolute(-1) moves to
     * the last row and absolute(0) to before the first. This and the other cursor moves need a
     * scrollable result set, which depends on how stmt was created.
     */
    public boolean absolute(int rows) throws SQLException {
        return rs.absolute(rows);
    }
    public void afterLast() throws SQLException {
        rs.afterLast();
    }
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }
    /**
     * Drops the updates made to the current row since the last updateRow; it has no effect once
     * updateRow has run.
     */
    public void cancelRowUpdates() throws SQLException {
        rs.cancelRowUpdates();
    }
    /**
     * Clears only the driver result set's warnings; warnings held by the statement or the
     * connection are untouched.
     */
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }
    public void deleteRow() throws SQLException {
        rs.deleteRow();
    }
    /**
     * Resolves a label to its 1-based index. With duplicate labels the first matching column wins,
     * and the same holds for every getter that takes a label.
     */
    public int findColumn(String columnLabel) throws SQLException {
        return rs.findColumn(columnLabel);
    }
    public boolean first() throws SQLException {
        return rs.first();
    }
    public java.sql.Array getArray(String columnLabel) throws SQLException {
        return rs.getArray(columnLabel);
    }
    public java.sql.Array getArray(int columnIndex) throws SQLException {
        return rs.getArray(columnIndex);
    }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        return rs.getAsciiStream(columnLabel);
    }
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        return rs.getAsciiStream(columnIndex);
    }
    /**
     * Deprecated JDBC form that the interface still requires. The deprecation suppression on the
     * class covers it, along with getUnicodeStream.
     */
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return rs.getBigDecimal(columnLabel, scale);
    }
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return rs.getBigDecimal(columnLabel);
    }
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return rs.getBigDecimal(columnIndex, scale);
    }
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return rs.getBigDecimal(columnIndex);
    }
    /**
     * A stream from any stream getter stays tied to the wrapped result set. It must be read fully
     * before the next getter or next() call, because moving on closes it.
     */
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        return rs.getBinaryStream(columnLabel);
    }
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        return rs.getBinaryStream(columnIndex);
    }
    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        return rs.getBlob(columnLabel);
    }
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        return rs.getBlob(columnIndex);
    }
    /**
     * SQL NULL reads as false here and as 0 in the numeric getters, so only wasNull() tells a
     * stored false or zero from a missing value.
     */
    public boolean getBoolean(String columnLabel) throws SQLException {
        return rs.getBoolean(columnLabel);
    }
    public boolean getBoolean(int columnIndex) throws SQLException {
        return rs.getBoolean(columnIndex);
    }
    public byte getByte(String columnLabel) throws SQLException {
        return rs.getByte(columnLabel);
    }
    public byte getByte(int columnIndex) throws SQLException {
        return rs.getByte(columnIndex);
    }
    public byte[] getBytes(String columnLabel) throws SQLException {
        return rs.getBytes(columnLabel);
    }
    public byte[] getBytes(int columnIndex) throws SQLException {
        return rs.getBytes(columnIndex);
    }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        return rs.getCharacterStream(columnLabel);
    }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        return rs.getCharacterStream(columnIndex);
    }
    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        return rs.getClob(columnLabel);
    }
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        return rs.getClob(columnIndex);
    }
    /**
     * Returns CONCUR_READ_ONLY or CONCUR_UPDATABLE, fixed when stmt was created. The update
     * methods further down work only for the latter.
     */
    public int getConcurrency() throws SQLException {
        return rs.getConcurrency();
    }
    public String getCursorName() throws SQLException {
        return rs.getCursorName();
    }
    /**
     * The Calendar supplies the time zone used to build the Date when the database stores none.
     */
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getDate(columnLabel, cal);
    }
    public java.sql.Date getDate(String columnLabel) throws SQLException {
        return rs.getDate(columnLabel);
    }
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rs.getDate(columnIndex, cal);
    }
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return rs.getDate(columnIndex);
    }
    public double getDouble(String columnLabel) throws SQLException {
        return rs.getDouble(columnLabel);
    }
    public double getDouble(int columnIndex) throws SQLException {
        return rs.getDouble(columnIndex);
    }
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }
    public float getFloat(String columnLabel) throws SQLException {
        return rs.getFloat(columnLabel);
    }
    public float getFloat(int columnIndex) throws SQLException {
        return rs.getFloat(columnIndex);
    }
    /**
     * Reports whether the driver keeps this cursor open across a commit on conn.
     */
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }
    /**
     * Returns 0 for SQL NULL; follow it with wasNull() when 0 is a valid value.
     */
    public int getInt(String columnLabel) throws SQLException {
        return rs.getInt(columnLabel);
    }
    public int getInt(int columnIndex) throws SQLException {
        return rs.getInt(columnIndex);
    }
    public long getLong(String columnLabel) throws SQLException {
        return rs.getLong(columnLabel);
    }
    public long getLong(int columnIndex) throws SQLException {
        return rs.getLong(columnIndex);
    }
    /**
     * Column counts and labels from this metadata index the getters here unchanged, since the
     * wrapper neither adds nor hides columns.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return rs.getMetaData();
    }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        return rs.getNCharacterStream(columnLabel);
    }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        return rs.getNCharacterStream(columnIndex);
    }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        return rs.getNClob(columnLabel);
    }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        return rs.getNClob(columnIndex);
    }
    public String getNString(String columnLabel) throws SQLException {
        return rs.getNString(columnLabel);
    }
    public String getNString(int columnIndex) throws SQLException {
        return rs.getNString(columnIndex);
    }
    /**
     * Typed form: the driver converts the column to the requested type, or throws SQLException if
     * it cannot.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return rs.getObject(columnLabel, type);
    }
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
        return rs.getObject(columnLabel, map);
    }
    public Object getObject(String columnLabel) throws SQLException {
        return rs.getObject(columnLabel);
    }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return rs.getObject(columnIndex, type);
    }
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
        return rs.getObject(columnIndex, map);
    }
    public Object getObject(int columnIndex) throws SQLException {
        return rs.getObject(columnIndex);
    }
    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        return rs.getRef(columnLabel);
    }
    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        return rs.getRef(columnIndex);
    }
    /**
     * Returns 0 when the cursor is before the first row, after the last row, or on the insert row.
     */
    public int getRow() throws SQLException {
        return rs.getRow();
    }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return rs.getRowId(columnLabel);
    }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        return rs.getRowId(columnIndex);
    }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        return rs.getSQLXML(columnLabel);
    }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        return rs.getSQLXML(columnIndex);
    }
    public short getShort(String columnLabel) throws SQLException {
        return rs.getShort(columnLabel);
    }
    public short getShort(int columnIndex) throws SQLException {
        return rs.getShort(columnIndex);
    }
    /**
     * Returns the statement the driver result set reports, not this wrapper. Closing that
     * statement does not send conn back to the pool; only close() here does.
     */
    public java.sql.Statement getStatement() throws SQLException {
        return rs.getStatement();
    }
    /**
     * Returns null for SQL NULL, unlike the primitive getters.
     */
    public String getString(String columnLabel) throws SQLException {
        return rs.getString(columnLabel);
    }
    public String getString(int columnIndex) throws SQLException {
        return rs.getString(columnIndex);
    }
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getTime(columnLabel, cal);
    }
    public java.sql.Time getTime(String columnLabel) throws SQLException {
        return rs.getTime(columnLabel);
    }
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rs.getTime(columnIndex, cal);
    }
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        return rs.getTime(columnIndex);
    }
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getTimestamp(columnLabel, cal);
    }
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        return rs.getTimestamp(columnLabel);
    }
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        return rs.getTimestamp(columnIndex, cal);
    }
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        return rs.getTimestamp(columnIndex);
    }
    public int getType() throws SQLException {
        return rs.getType();
    }
    public java.net.URL getURL(String columnLabel) throws SQLException {
        return rs.getURL(columnLabel);
    }
    public java.net.URL getURL(int columnIndex) throws SQLException {
        return rs.getURL(columnIndex);
    }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return rs.getUnicodeStream(columnLabel);
    }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return rs.getUnicodeStream(columnIndex);
    }
    /**
     * Holds only the driver result set's warnings, not those reported on the statement or the
     * connection.
     */
    public java.sql.SQLWarning getWarnings() throws SQLException {
        return rs.getWarnings();
    }
    /**
     * Valid only while the cursor is on the insert row entered through moveToInsertRow(); it
     * writes that row to the database.
     */
    public void insertRow() throws SQLException {
        rs.insertRow();
    }
    public boolean isAfterLast() throws SQLException {
        return rs.isAfterLast();
    }
    public boolean isBeforeFirst() throws SQLException {
        return rs.isBeforeFirst();
    }
    /**
     * Reports only the driver result set's state. It can be true while conn is still held, for
     * example after the statement from getStatement() was closed, since under JDBC that closes its
     * result set.
     */
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }
    public boolean isFirst() throws SQLException {
        return rs.isFirst();
    }
    public boolean isLast() throws SQLException {
        return rs.isLast();
    }
    /**
     * Answers for the driver object, not for this class, so a lookup through the JDBC wrapper
     * methods learns only what rs wraps.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return rs.isWrapperFor(iface);
    }
    public boolean last() throws SQLException {
        return rs.last();
    }
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }
    /**
     * Moves to a buffer row for building a new row; moveToCurrentRow() goes back to the row the
     * cursor was on before.
     */
    public void moveToInsertRow() throws SQLException {
        rs.moveToInsertRow();
    }
    /**
     * Returns false once past the last row; on an empty result, the first call already returns
     * false. Reaching the end does not release conn, so close() must still be called.
     */
    public boolean next() throws SQLException {
        return rs.next();
    }
    public boolean previous() throws SQLException {
        return rs.previous();
    }
    /**
     * Rereads the current row from the database, and any updates made since the last updateRow are
     * lost.
     */
    public void refreshRow() throws SQLException {
        rs.refreshRow();
    }
    /**
     * relative(0) keeps the current row. A move past either end leaves the cursor before the first
     * row or after the last and returns false.
     */
    public boolean relative(int rows) throws SQLException {
        return rs.relative(rows);
    }
    /**
     * Whether a deleted row stays visible and is reported here depends on the driver and the
     * result set type.
     */
    public boolean rowDeleted() throws SQLException {
        return rs.rowDeleted();
    }
    public boolean rowInserted() throws SQLException {
        return rs.rowInserted();
    }
    public boolean rowUpdated() throws SQLException {
        return rs.rowUpdated();
    }
    /**
     * A hint from the FETCH_ constants. Under JDBC, a forward-only result set accepts only
     * FETCH_FORWARD and throws SQLException for any other value.
     */
    public void setFetchDirection(int direction) throws SQLException {
        rs.setFetchDirection(direction);
    }
    /**
     * Rows the driver fetches per round trip. A value of 0 leaves the choice to the driver, and a
     * negative value is rejected with SQLException.
     */
    public void setFetchSize(int rows) throws SQLException {
        rs.setFetchSize(rows);
    }
    /**
     * Hands back the driver's object for iface and bypasses this wrapper, so closing what it
     * returns does not free conn.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return rs.unwrap(iface);
    }
    /**
     * Every update method changes only the current row or the insert row held by the driver result
     * set. A change reaches the database through updateRow() or insertRow(), and on a read-only
     * result set the call throws SQLException.
     */
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        rs.updateArray(columnLabel, x);
    }
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        rs.updateArray(columnIndex, x);
    }
    /**
     * The int and long length overloads make the same call with a wider count. The forms without a
     * length let the driver read the stream to its end.
     */
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateAsciiStream(columnLabel, x);
    }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        rs.updateAsciiStream(columnIndex, x);
    }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
        rs.updateBigDecimal(columnLabel, x);
    }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        rs.updateBigDecimal(columnIndex, x);
    }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateBinaryStream(columnLabel, x);
    }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        rs.updateBinaryStream(columnIndex, x);
    }
    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateBlob(columnLabel, x, length);
    }
    public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateBlob(columnLabel, x);
    }
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        rs.updateBlob(columnLabel, x);
    }
    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateBlob(columnIndex, x, length);
    }
    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
        rs.updateBlob(columnIndex, x);
    }
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        rs.updateBlob(columnIndex, x);
    }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        rs.updateBoolean(columnLabel, x);
    }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        rs.updateBoolean(columnIndex, x);
    }
    public void updateByte(String columnLabel, byte x) throws SQLException {
        rs.updateByte(columnLabel, x);
    }
    public void updateByte(int columnIndex, byte x) throws SQLException {
        rs.updateByte(columnIndex, x);
    }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        rs.updateBytes(columnLabel, x);
    }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        rs.updateBytes(columnIndex, x);
    }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException {
        rs.updateCharacterStream(columnLabel, x, length);
    }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnLabel, x, length);
    }
    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateCharacterStream(columnLabel, x);
    }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateCharacterStream(columnIndex, x);
    }
    public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateClob(columnLabel, x, length);
    }
    public void updateClob(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateClob(columnLabel, x);
    }
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        rs.updateClob(columnLabel, x);
    }
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateClob(columnIndex, x, length);
    }
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateClob(columnIndex, x);
    }
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        rs.updateClob(columnIndex, x);
    }
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        rs.updateDate(columnLabel, x);
    }
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        rs.updateDate(columnIndex, x);
    }
    public void updateDouble(String columnLabel, double x) throws SQLException {
        rs.updateDouble(columnLabel, x);
    }
    public void updateDouble(int columnIndex, double x) throws SQLException {
        rs.updateDouble(columnIndex, x);
    }
    public void updateFloat(String columnLabel, float x) throws SQLException {
        rs.updateFloat(columnLabel, x);
    }
    public void updateFloat(int columnIndex, float x) throws SQLException {
        rs.updateFloat(columnIndex, x);
    }
    public void updateInt(String columnLabel, int x) throws SQLException {
        rs.updateInt(columnLabel, x);
    }
    public void updateInt(int columnIndex, int x) throws SQLException {
        rs.updateInt(columnIndex, x);
    }
    public void updateLong(String columnLabel, long x) throws SQLException {
        rs.updateLong(columnLabel, x);
    }
    public void updateLong(int columnIndex, long x) throws SQLException {
        rs.updateLong(columnIndex, x);
    }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x, length);
    }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x);
    }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x, length);
    }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x);
    }
    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateNClob(columnLabel, x, length);
    }
    public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateNClob(columnLabel, x);
    }
    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
        rs.updateNClob(columnLabel, x);
    }
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateNClob(columnIndex, x, length);
    }
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateNClob(columnIndex, x);
    }
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        rs.updateNClob(columnIndex, x);
    }
    public void updateNString(String columnLabel, String x) throws SQLException {
        rs.updateNString(columnLabel, x);
    }
    public void updateNString(int columnIndex, String x) throws SQLException {
        rs.updateNString(columnIndex, x);
    }
    /**
     * Sets the column to SQL NULL in the pending row.
     */
    public void updateNull(String columnLabel) throws SQLException {
        rs.updateNull(columnLabel);
    }
    public void updateNull(int columnIndex) throws SQLException {
        rs.updateNull(columnIndex);
    }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        rs.updateObject(columnLabel, x, scaleOrLength);
    }
    /**
     * SQLType names the target database type. scaleOrLength gives the digits after the point for
     * decimal types, or the length for stream and reader values.
     */
    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        rs.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }
    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        rs.updateObject(columnLabel, x, targetSqlType);
    }
    public void updateObject(String columnLabel, Object x) throws SQLException {
        rs.updateObject(columnLabel, x);
    }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        rs.updateObject(columnIndex, x, scaleOrLength);
    }
    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        rs.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }
    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        rs.updateObject(columnIndex, x, targetSqlType);
    }
    public void updateObject(int columnIndex, Object x) throws SQLException {
        rs.updateObject(columnIndex, x);
    }
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        rs.updateRef(columnLabel, x);
    }
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        rs.updateRef(columnIndex, x);
    }
    /**
     * Writes the pending changes of the current row. It must come before the cursor moves, or
     * those changes are lost.
     */
    public void updateRow() throws SQLException {
        rs.updateRow();
    }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        rs.updateRowId(columnLabel, x);
    }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        rs.updateRowId(columnIndex, x);
    }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
        rs.updateSQLXML(columnLabel, x);
    }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        rs.updateSQLXML(columnIndex, x);
    }
    public void updateShort(String columnLabel, short x) throws SQLException {
        rs.updateShort(columnLabel, x);
    }
    public void updateShort(int columnIndex, short x) throws SQLException {
        rs.updateShort(columnIndex, x);
    }
    public void updateString(String columnLabel, String x) throws SQLException {
        rs.updateString(columnLabel, x);
    }
    public void updateString(int columnIndex, String x) throws SQLException {
        rs.updateString(columnIndex, x);
    }
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        rs.updateTime(columnLabel, x);
    }
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        rs.updateTime(columnIndex, x);
    }
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        rs.updateTimestamp(columnLabel, x);
    }
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        rs.updateTimestamp(columnIndex, x);
    }
    /**
     * Refers to the last column read by any getter above, since all of them reach the same rs;
     * call it right after that getter.
     */
    public boolean wasNull() throws SQLException {
        return rs.wasNull();
    }
}
