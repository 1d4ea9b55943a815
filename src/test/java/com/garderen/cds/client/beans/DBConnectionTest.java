/*
 * Checks DBConnection, which hands out pooled JDBC connections by pool name from the current site
 * config and hands out table ids from the next_id table. A connection is given back with
 * freeConnection under the same pool name it was taken from. Pool sizes, driver classes and
 * refused pool names all come from the config that Site.start loads. DBConnectionManager.inUse
 * turns false after release and true again once a DBConnection is created.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;
import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.VignettePageContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Pooled connections, next id. */
class DBConnectionTest {

    @Test
    void poolsComeFromTheConfig() throws Exception {
        Site.start(Site.SITE);
        DBConnection db = new DBConnection();
        // Each of the three named pools from the config gives a working connection, which is then
        // returned.
        for (String pool : new String[] {"content", "system", "visitor"}) {
            Connection con = db.getConnection(pool);
            assertTrue(con.isValid(1), pool);
            db.freeConnection(pool, con);
        }
        // An ad hoc pool is built from a driver, URL, user and password under a name the caller
        // chooses. Asking again after freeing gives back the same connection, so freed connections
        // are reused.
        Connection adhoc = db.getConnection("org.h2.Driver", Site.DB_URL, "sa", "sa", "adhoc");
        assertTrue(adhoc.isValid(1));
        db.freeConnection("adhoc", adhoc);
        assertSame(adhoc, db.getConnection("org.h2.Driver", Site.DB_URL, "sa", "sa", "adhoc"));
        // The pools still serve requests after release.
        db.release();
        assertTrue(db.getConnection("content").isValid(1));
    }

    @Test
    void refusedPools() throws Exception {
        Site.start(Site.SITE);
        DBConnection db = new DBConnection();
        // The internal system pool is refused whatever its case, and so is an unknown pool name.
        assertThrows(SQLException.class, () -> db.getConnection("system-internal"));
        assertThrows(SQLException.class, () -> db.getConnection("System-Internal"));
        assertThrows(SQLException.class, () -> db.getConnection("nosuch"));

        Site.start(Site.DEV);
        // Site.DEV names a driver class that cannot be loaded, and the error message names that
        // class.
        SQLException e = assertThrows(SQLException.class, () -> new DBConnection().getConnection("content"));
        assertEquals("Unable to load driver: org.example.NoSuchDriver", e.getMessage());
        assertThrows(SQLException.class, () -> new DBConnection().getConnection("visitor"));
    }

    @Test
    void getNextIDStoresTheNextId() throws Exception {
        Site.start(Site.SITE);
        DBConnection db = new DBConnection();
        // Each call returns the stored id and stores the next one, so after two calls the table
        // holds id + 2.
        int id = db.getNextID("articles");
        assertEquals(id + 1, db.getNextID("articles"));
        try (Connection con = Site.db(); ResultSet rs = con.createStatement().executeQuery("SELECT id FROM next_id WHERE tblName = 'articles'")) {
            rs.next();
            assertEquals(id + 2, rs.getInt(1));
        }
        // a failure rolls back and returns the connection as autocommit, so the pool lasts
        for (int i = 0; i < 60; i++) assertThrows(SQLException.class, () -> db.getNextID("nosuch"));
        Connection con = db.getConnection("system");
        assertTrue(con.getAutoCommit());
        db.freeConnection("system", con);
        // The failed calls left the stored id unchanged.
        assertEquals(id + 2, db.getNextID("articles"));
    }

    @Test
    void lastReleaseEndsUseAndTimedRequestsWait() throws Exception {
        // a config id of its own, whose pools hold one connection each
        String jspId = "/cds-1-2-Site/ape/pg/jsp/one.jsp";
        Site.start(Site.SITE);
        VignettePageContext.setJspCfgId(jspId);
        // Loads the config under that id, so this test gets pools of its own, apart from those of
        // other tests.
        LocalConfigImpl.getInstance().init(Site.cacheFile, jspId);
        // Releasing a new DBConnection leaves no holder of the pools, so inUse reports false.
        new DBConnection().release();
        assertFalse(DBConnectionManager.inUse());

        DBConnection db = new DBConnection();
        assertTrue(DBConnectionManager.inUse());
        Connection con = db.getConnection("content");
        // The pool holds one connection and it is taken, so an immediate second request throws.
        assertThrows(SQLException.class, () -> db.getConnection("content"));
        Thread freeing = new Thread(() -> {
            // The thread sets the same config id as the test thread, because the pools belong to
            // that id.
            VignettePageContext.setJspCfgId(jspId);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            db.freeConnection("content", con);
        });
        freeing.start();
        // The timed request, with a timeout of 5000, waits instead of failing and receives the
        // very connection the thread frees after its 200 ms sleep.
        assertSame(con, DBConnectionManager.getInstance().getConnection("content", 5000));
    }

    @Test
    void concurrentCallsGetDistinctIds() throws Exception {
        Set<Integer> ids = ConcurrentHashMap.newKeySet();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> calls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            calls.add(threads.submit(() -> {
                // Each worker starts the site in its own thread before it uses DBConnection.
                Site.start(Site.SITE);
                DBConnection db = new DBConnection();
                for (int j = 0; j < 50; j++) ids.add(db.getNextID("articles"));
                return null;
            }));
        }
        // Waits at most 30 seconds for each worker; get rethrows any exception a worker raised.
        for (Future<?> call : calls) call.get(30, TimeUnit.SECONDS);
        threads.shutdown();
        // 4 workers times 50 calls makes 200 calls, so 200 distinct ids means no id was handed out
        // twice.
        assertEquals(200, ids.size());
    }
}
