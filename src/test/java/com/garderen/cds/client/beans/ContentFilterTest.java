/*
 * Checks how ContentFilter rewrites SQL so that only rows passing a status or a version filter
 * come back. Each test loads a site config with Site.start before it creates a ContentFilter,
 * because the live subquery, the way the record id is converted and the version joins all depend
 * on that config. Each test then compares the rewritten SQL text, the titles that the shared test
 * database returns, or both. The helpers read one column into a list, either on a fresh connection
 * from Site.db or on a pooled content connection that is handed back afterwards.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Filter by status, filter by version. */
class ContentFilterTest {
    /**
     * This is the subquery the status filter adds under Site.SITE: record ids of Live items for
     * table articles on server dbhost, database content. The double space before AND is part of
     * the expected text, so the exact-match asserts below break if the generated spacing changes.
     */
    private static final String LIVE_IDS = "SELECT vgnci.RecordID FROM PUBLIC.vgn_ci vgnci WHERE vgnci.Type = 'Record'  AND vgnci.State = 'Live'"
        + " AND vgnci.NameOfTable = 'articles' AND vgnci.DatabaseServer = 'dbhost' AND vgnci.DatabaseName = 'content'";
    /**
     * This FROM list replaces "articles a" in the version rewrite. The versioned table keeps the
     * alias a, and the tag and version tables join as vt and vv0.
     */
    private static final String SUMMER = "PUBLIC.articles_v a,PUBLIC.vgn_version_tag vt,PUBLIC.vgn_version vv0";

    /**
     * Reads the named column of every remaining row as a string, in result order. An empty result
     * gives an empty list. The result set is not closed here; that is left to the caller.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) values.add(rs.getString(name));
        return values;
    }

    /**
     * The titles are read in full before try-with-resources closes the connection, so the returned
     * list does not depend on an open result set.
     */
    private static List<String> query(String sql) throws Exception {
        try (Connection con = Site.db()) {
            return column(con.createStatement().executeQuery(sql), "title");
        }
    }

    /**
     * Lets a test pass in the ContentFilter call that runs SQL on a statement, so that titles can
     * own the connection around that call.
     */
    private interface Filter {
        ResultSet run(Statement stmt) throws SQLException;
    }

    /** The titles a filter returns through a statement of the content pool. */
    private static List<String> titles(Filter filter) throws Exception {
        // Borrows a connection from the content pool and gives it back in finally, even when the
        // filter throws, so a failing query does not keep a pooled connection. The statement is
        // closed first, by try-with-resources.
        DBConnection db = new DBConnection();
        Connection con = db.getConnection("content");
        try (Statement stmt = con.createStatement()) {
            return column(filter.run(stmt), "title");
        } finally {
            db.freeConnection("content", con);
        }
    }

    @Test
    void modifySQLByStatusKeepsLiveRows() throws Exception {
        Site.start(Site.SITE);
        ContentFilter filter = new ContentFilter();
        // The original WHERE condition is wrapped in parentheses and ANDed after an exists check
        // that ties the live record id to the id column converted with to_char. ORDER BY stays at
        // the end.
        String sql = filter.modifySQLByStatus("SELECT title FROM articles WHERE id > 0 ORDER BY id", "id", "articles");
        assertEquals("SELECT title FROM articles WHERE (exists (" + LIVE_IDS + " AND vgnci.RecordID = to_char(id))) AND (id > 0)  ORDER BY id", sql);
        // Only two articles are live, so the filtered query returns just Roses and Ferns, in id
        // order.
        assertEquals(List.of("Roses", "Ferns"), query(sql));
        // The four-argument form replaces the database name and keeps the configured server. The
        // five-argument form also replaces the server and doubles a single quote inside it, so
        // o'host is written as 'o''host'.
        assertTrue(filter.modifySQLByStatus("SELECT title FROM articles", "id", "articles", "other")
            .contains("vgnci.DatabaseServer = 'dbhost' AND vgnci.DatabaseName = 'other'"));
        assertTrue(filter.modifySQLByStatus("SELECT title FROM articles", "id", "articles", "other", "o'host")
            .contains("vgnci.DatabaseServer = 'o''host' AND vgnci.DatabaseName = 'other'"));
    }

    @Test
    void modifySQLByStatusPerDatabaseTypeAndConfigType() throws Exception {
        // Under Site.DEV the id is converted with convert(char,...), and the State condition is
        // left out until setActLive(true) is called.
        Site.start(Site.DEV);
        ContentFilter dev = new ContentFilter();
        String sql = dev.modifySQLByStatus("SELECT title FROM articles GROUP BY title", "id", "articles");
        assertTrue(sql.startsWith("SELECT title FROM articles WHERE (exists (SELECT vgnci.RecordID FROM PUBLIC.vgn_ci vgnci WHERE vgnci.Type = 'Record'  AND vgnci.NameOfTable"), sql);
        // GROUP BY is kept after the added condition, the same way ORDER BY is.
        assertTrue(sql.endsWith("AND vgnci.RecordID = convert(char,id))) GROUP BY title"), sql);
        dev.setActLive(true);
        assertTrue(dev.modifySQLByStatus("SELECT title FROM articles", "id", "articles").contains("AND vgnci.State = 'Live'"));

        // Under Site.SYBASE the check becomes an IN against the subquery instead of exists. With
        // no original WHERE, nothing else is ANDed to it.
        Site.start(Site.SYBASE);
        assertEquals("SELECT title FROM articles WHERE (convert(char,id) in (" + LIVE_IDS + "))",
            new ContentFilter().modifySQLByStatus("SELECT title FROM articles", "id", "articles"));
        Site.start(Site.DB2);
        // Site.DB2 converts the id with char(...).
        assertTrue(new ContentFilter().modifySQLByStatus("SELECT title FROM articles", "id", "articles").endsWith("vgnci.RecordID = char(id)))"));
    }

    @Test
    void liveRecordIdsComeFromTheSystemPool() throws Exception {
        Site.start(Site.SITE);
        // The returned result set holds a connection from the system pool, and closing the result
        // set is what frees that connection.
        ResultSet rs = new ContentFilter().getLiveRecordIDs("articles");
        Connection used = rs.getStatement().getConnection();
        // The test data has two live articles, with record ids 1 and 3.
        assertEquals(List.of("1", "3"), column(rs, "RecordID"));
        rs.close();
        // closing returned the connection to the system pool
        DBConnection db = new DBConnection();
        List<Connection> taken = new ArrayList<>();
        while (taken.size() < 10 && !taken.contains(used)) taken.add(db.getConnection("system"));
        // Every taken connection goes back before the assertion, so the pool is full again for
        // later tests.
        taken.forEach(c -> db.freeConnection("system", c));
        assertTrue(taken.contains(used));

        // For database other no item matches, so the id list is empty.
        assertEquals(List.of(), column(new ContentFilter().getLiveRecordIDs("articles", "other", "dbhost"), "RecordID"));
    }

    @Test
    void filterRSByStatusRunsTheFilteredQuery() throws Exception {
        Site.start(Site.SITE);
        assertEquals(List.of("Roses", "Ferns"), titles(stmt -> new ContentFilter().filterRSByStatus(stmt, "id", "articles")));
        // An unknown table fails only when the query runs; titles still returns its connection to
        // the pool.
        assertThrows(SQLException.class, () -> titles(stmt -> new ContentFilter().filterRSByStatus(stmt, "id", "nosuch")));
    }

    @Test
    void modifySQLByVersionReadsTheVersionTables() throws Exception {
        Site.start(Site.SITE);
        ContentFilter filter = new ContentFilter();
        // The alias a is kept, so the join conditions refer to a.vgn_ci_id and a.vNumber. The
        // version condition is ANDed, in parentheses, after the existing WHERE condition instead
        // of wrapping it, and a space follows ORDER BY a.title.
        String sql = filter.modifySQLByVersion("SELECT a.title FROM articles a WHERE a.id > 0 ORDER BY a.title", "summer", "articles");
        assertEquals("SELECT a.title FROM " + SUMMER + " WHERE a.id > 0 AND (vt.Tag='summer' AND vv0.Filter='y' AND vt.TagId=vv0.TagId"
            + " AND vv0.vgn_ci_id=a.vgn_ci_id AND a.vNumber = vv0.vNumber) ORDER BY a.title ", sql);
        // Under Site.SITE only versions with vv0.Filter set to y count, so tag summer yields a
        // single row.
        assertEquals(List.of("Red roses"), query(sql));
        // The tables to filter can be given as one name, an array or a Vector, and the result is
        // the same.
        assertEquals(List.of("Roses", "Tulips"), query(filter.modifySQLByVersion("SELECT title FROM articles ORDER BY title", "spring", new String[] {"articles"})));
        assertEquals(List.of("Roses", "Tulips"), query(filter.modifySQLByVersion("SELECT title FROM articles ORDER BY title", "spring", new Vector<>(List.of("articles")))));

        // outside Live, versions not marked for the filter count too
        Site.start(Site.DEV);
        assertEquals(List.of("Red roses", "Tulips"), query(new ContentFilter().modifySQLByVersion("SELECT title FROM articles ORDER BY title", "summer", "articles")));
    }

    @Test
    void modifySQLByVersionRewritesEachTableAndSelect() throws Exception {
        Site.start(Site.SITE);
        ContentFilter filter = new ContentFilter();
        // A table in the FROM list that is not being filtered is left as it is. Only articles is
        // replaced, and because it had no alias here it gets the generated alias vvs1.
        String sql = filter.modifySQLByVersion("SELECT title FROM vgn_version_tag t, articles WHERE t.TagId = 1", "summer", "articles");
        assertTrue(sql.startsWith("SELECT title FROM vgn_version_tag t,PUBLIC.articles_v vvs1,PUBLIC.vgn_version_tag vt,"), sql);
        assertEquals(List.of("Red roses"), query(sql));
        // each SELECT of a union is rewritten; unfiltered, the second would also return Ferns
        assertEquals(List.of("Roses", "Tulips"), query(filter.modifySQLByVersion(
            "SELECT a.title FROM articles a WHERE a.id < 2 UNION SELECT title FROM articles WHERE id > 1 ORDER BY title", "spring", "articles")));
    }

    @Test
    void filterRSByVersionReturnsThatVersion() throws Exception {
        Site.start(Site.SITE);
        assertEquals(List.of("Red roses"), titles(stmt -> new ContentFilter().filterRSByVersion(stmt, "summer", "articles")));
    }

    @Test
    void modifySQLByVersionRefusals() throws Exception {
        Site.start(Site.SITE);
        ContentFilter filter = new ContentFilter();
        // Refused cases: a statement that is not a SELECT, SQL that does not name the filtered
        // table, empty SQL, an empty tag, and a table list with an unknown entry.
        assertThrows(SQLException.class, () -> filter.modifySQLByVersion("DELETE articles", "summer", "articles"));
        assertThrows(SQLException.class, () -> filter.modifySQLByVersion("SELECT title FROM news", "summer", "articles"));
        assertThrows(SQLException.class, () -> filter.modifySQLByVersion("", "summer", "articles"));
        assertThrows(SQLException.class, () -> filter.modifySQLByVersion("SELECT title FROM articles", "", "articles"));
        // When a table is unknown, the exception message names that table.
        SQLException e = assertThrows(SQLException.class, () -> filter.modifySQLByVersion("SELECT title FROM articles", "summer", new String[] {"articles", "nosuch"}));
        assertEquals("table not found: nosuch", e.getMessage());
    }
}
