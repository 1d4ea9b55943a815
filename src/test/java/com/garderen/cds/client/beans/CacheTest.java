/*
 * Tests Cache against the installation from Site. The tests check which cache managers a config
 * lists by type or by constraints, and how documents are cleared through a CacheManagerStub on the
 * site's cache manager port. cached() reads the stub's root URL, whose body lists the paths still
 * cached one per line, so the tests can check what each clear removed.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garderen.cds.client.Site;
import com.sun.net.httpserver.HttpServer;

import cachemanager.CacheManagerStub;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** List cache managers, clear the document cache. */
class CacheTest {
    private static final String[] ABC = {"/a.html", "/b.html", "/c.html"};

    private static List<String> list(java.util.Enumeration managers) {
        return Collections.list(managers);
    }

    private static String cached() throws Exception {
        try (InputStream in = new URL("http://localhost:" + Site.cmPort + "/").openStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void listsCacheManagersOfTheConfig() throws Exception {
        Site.start(Site.SITE);
        Cache cache = new Cache();
        String site = "localhost:" + Site.cmPort, dev = "localhost:" + Site.devCmPort;
        // With no type, or with "All", every configured cache manager is listed in the same order,
        // the repeated localhost:9 included; Live and Development pick one each.
        assertEquals(List.of(site, dev, "localhost:9", "localhost:9", "localhost:10"), list(cache.getCacheManagers()));
        assertEquals(List.of(site, dev, "localhost:9", "localhost:9", "localhost:10"), list(cache.getCacheManagers("All")));
        assertEquals(List.of(site), list(cache.getCacheManagers("Live")));
        assertEquals(List.of(dev), list(cache.getCacheManagers("Development")));
        assertEquals(List.of(site), list(cache.getLocalCacheManagers()));
        Site.start(Site.DB2);
        // The local cache managers follow the current config id: after the DB2 page starts, the
        // list holds the other two entries instead of the site's.
        assertEquals(List.of("localhost:9", "localhost:10"), list(new Cache().getLocalCacheManagers()));
    }

    @Test
    void constraintsCombineByStrategy() throws Exception {
        Site.start(Site.SITE);
        Cache cache = new Cache();
        Hashtable<String, String> constraints = new Hashtable<>();
        constraints.put("CONFIG_ID", "/cds-1-3-Dev");
        constraints.put("/CONFIG_TYPE", "Live");
        // With ANY, a manager matching either constraint is listed: the site's by type Live and
        // the development one by config id. With ALL, none matches both until the type is changed
        // to Development.
        assertEquals(List.of("localhost:" + Site.cmPort, "localhost:" + Site.devCmPort), list(cache.getCacheManagers(Cache.ANY, constraints)));
        assertEquals(List.of(), list(cache.getCacheManagers(Cache.ALL, constraints)));
        constraints.put("/CONFIG_TYPE", "Development");
        assertEquals(List.of("localhost:" + Site.devCmPort), list(cache.getCacheManagers(Cache.ALL, constraints)));

        // An unknown type is rejected with CDSException rather than giving an empty list; so is
        // the constraint named HOST below.
        assertThrows(CDSException.class, () -> cache.getCacheManagers("Staging"));
        constraints.put("HOST", "localhost");
        assertThrows(CDSException.class, () -> cache.getCacheManagers(Cache.ALL, constraints));
    }

    @Test
    void clearDocumentCacheReachesTheCacheManagers() throws Exception {
        Site.start(Site.SITE);
        CacheManagerStub manager = new CacheManagerStub(Site.cmPort, List.of(ABC));
        try {
            Cache cache = new Cache();
            cache.clearDocumentCache(new String[] {"/a.html", "/b.html"});
            assertEquals("/c.html\n", cached());
            cache.clearDocumentCache(new String[] {"/c.html"}, new Vector<>(List.of("http://localhost:" + Site.cmPort)).elements());
            assertEquals("", cached());
        } finally {
            manager.stop();
        }
    }

    @Test
    void clearDocumentCacheFailures() throws Exception {
        Site.start(Site.SITE);
        Cache cache = new Cache();
        CacheManagerStub manager = new CacheManagerStub(Site.cmPort, List.of(ABC));
        try {
            // The relative path b.html makes the call fail, and the stub's list shows that nothing
            // was cleared, not even /a.html.
            assertThrows(CDSException.class, () -> cache.clearDocumentCache(new String[] {"/a.html", "b.html"}));
            assertEquals("/a.html\n/b.html\n/c.html\n", cached());
        } finally {
            manager.stop();
        }
        // No server listens on the development cache manager port, so this clear must fail.
        assertThrows(CDSException.class, () -> cache.clearDocumentCache(ABC, new Vector<>(List.of("localhost:" + Site.devCmPort)).elements()));

        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with status 503 and no body, so a manager that is reachable but
        // refuses also makes the clear throw CDSException.
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        try {
            String address = "localhost:" + refusing.getAddress().getPort();
            assertThrows(CDSException.class, () -> cache.clearDocumentCache(ABC, new Vector<>(List.of(address)).elements()));
        } finally {
            refusing.stop(0);
        }
    }
}
