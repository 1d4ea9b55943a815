/*
 * Checks the multi-value cookies and the cookie-cutter registry. CTLMultiValCookie keeps its chips
 * in the HTTP cookie value itself, while VMultiValCookie sends only the visitor id and keeps its
 * values in the vgn_visitor_cookie table. A round trip runs create, setValue, getHttpCookie, then
 * a new request that carries that cookie, then init by name and getValue. CookieCutter holds named
 * encoders in a static registry that every test shares, so the tests that register or replace a
 * cutter remove it or restore the default before they end.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

/** CTL cookie, visitor cookie, cookie cutters. */
class CookieTest {

    /** A cutter that reverses the text. */
    private static class Reverser extends CookieCutter {
        /**
         * The name is passed to CookieCutter; the registry rules below show that an empty or null
         * name is refused when the cutter is registered.
         */
        Reverser(String name) { super(name); }
        public String encode(String value) { return new StringBuilder(value).reverse().toString(); }
        /**
         * Reversing the text twice gives back the original, so decode can reuse encode.
         */
        public String decode(String value) { return encode(value); }
    }

    /** The next request, carrying the cookie the last response set. */
    private static void nextRequest(Cookie cookie, String... headers) throws Exception {
        // Starts a fresh Site.SITE request with the given header pairs and copies only the
        // cookie's name and value, the parts a browser sends back. Path and any other attributes
        // set on the response are dropped.
        Site.start(Site.SITE, headers).setCookies(new Cookie(cookie.getName(), cookie.getValue()));
    }

    private static Set<String> chipKeys(MultiValCookie cookie) {
        Set<String> keys = new TreeSet<>();
        // iterator returns a raw Iterator, so each element is cast to CookieChip. The TreeSet lets
        // the keys be compared without depending on their order.
        for (Iterator i = cookie.iterator(); i.hasNext(); ) keys.add(((CookieChip) i.next()).getKey());
        return keys;
    }

    @Test
    void ctlCookieIsReadBackOnTheNextRequest() throws Exception {
        Site.start(Site.SITE);
        CTLMultiValCookie cookie = new CTLMultiValCookie();
        // create starts a new cookie with no chips, whereas init reads an existing cookie from the
        // request.
        cookie.create("prefs");
        cookie.setValue("color", new String[] {"green"});
        cookie.setValue("size", "L");
        Cookie sent = cookie.getHttpCookie();
        Site.response().addCookie(sent);
        // The cookie value is URL-encoded. Decoded, it starts with a CTR marker that names the
        // default cutter 64-1, because no cutter was chosen.
        assertTrue(URLDecoder.decode(sent.getValue(), StandardCharsets.UTF_8).startsWith("CTR(64-1):"));

        // The argument is evaluated first, so the cookie is read from the current response before
        // nextRequest replaces the request and response.
        nextRequest(Site.response().getCookie("prefs"));
        CTLMultiValCookie read = new CTLMultiValCookie();
        read.init("prefs");
        assertArrayEquals(new String[] {"green"}, read.getValue("color"));
        // A single String value comes back as a one-element array, and an unknown key gives null.
        assertArrayEquals(new String[] {"L"}, read.getValue("size"));
        assertNull(read.getValue("none"));
        assertEquals(2, Collections.list(read.getValues()).size());
        assertEquals(Set.of("color", "size"), chipKeys(read));
    }

    @Test
    void ctlCookieCutterRules() throws Exception {
        Site.start(Site.SITE);
        CTLMultiValCookie plain = new CTLMultiValCookie();
        plain.create("plain");
        // A chip with a null cutter is stored without encoding, so no CTR marker appears even
        // though the value contains a space.
        plain.setChip(new CookieChip("k", new String[] {"v w"}, null));
        assertFalse(plain.getHttpCookie().getValue().contains("CTR"));
        // Once the cookie holds a chip without a cutter, it refuses a second chip and also a value
        // with two entries.
        assertThrows(MultiValCookieException.class, () -> plain.setChip(new CookieChip("k2", new String[] {"v"}, null)));
        assertThrows(MultiValCookieException.class, () -> plain.setValue("k3", new String[] {"a", "b"}));

        // Once registered under a name, the cutter can be chosen by that name on a chip, and the
        // marker then carries that name.
        CookieCutter.registerCutter(new Reverser("rev"));
        CTLMultiValCookie reversed = new CTLMultiValCookie();
        reversed.create("reversed");
        reversed.setChip(new CookieChip("k", new String[] {"v"}, "rev"));
        assertTrue(URLDecoder.decode(reversed.getHttpCookie().getValue(), StandardCharsets.UTF_8).startsWith("CTR(rev):"));

        // Both cookies arrive on one request, and each is read back by its own name.
        Site.start(Site.SITE).setCookies(plain.getHttpCookie(), reversed.getHttpCookie());
        CTLMultiValCookie readPlain = new CTLMultiValCookie();
        readPlain.init("plain");
        assertArrayEquals(new String[] {"v w"}, readPlain.getValue("k"));
        CTLMultiValCookie readReversed = new CTLMultiValCookie();
        readReversed.init("reversed");
        assertArrayEquals(new String[] {"v"}, readReversed.getValue("k"));
        // Removed so that the shared registry no longer holds rev when other tests run.
        CookieCutter.removeImpl("rev");
    }

    @Test
    void initNeedsTheCookieInTheRequest() throws Exception {
        Site.start(Site.SITE);
        // init throws when the request carries no cookie of that name, and setValue throws before
        // either create or init has been called.
        assertThrows(MultiValCookieException.class, () -> new CTLMultiValCookie().init("prefs"));
        assertThrows(MultiValCookieException.class, () -> new CTLMultiValCookie().setValue("a", "b"));
    }

    @Test
    void visitorCookieIsStoredAndReadBack() throws Exception {
        // The visitor id comes from the x-vgn-visitor-id header.
        Site.start(Site.SITE, "x-vgn-visitor-id", "v42");
        VMultiValCookie cookie = new VMultiValCookie();
        cookie.create("profile");
        cookie.setValue("likes", new String[] {"roses", "ferns", "moss"});
        cookie.setValue("zone", "7");
        // Only the visitor id travels in the HTTP cookie; the values themselves are kept in the
        // database.
        assertEquals("v42", cookie.getHttpCookie().getValue());

        nextRequest(cookie.getHttpCookie(), "x-vgn-visitor-id", "v42");
        VMultiValCookie read = new VMultiValCookie();
        read.init("profile");
        assertArrayEquals(new String[] {"roses", "ferns", "moss"}, read.getValue("likes"));
        assertArrayEquals(new String[] {"7"}, read.getValue("zone"));

        read.setValue("likes", new String[] {"tulips"});
        try (Connection con = Site.db(); ResultSet rs = con.createStatement().executeQuery(
                "SELECT COUNT(*) FROM vgn_visitor_cookie WHERE visitor_id = 'v42' AND cookie_name = 'profile'")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void visitorCookieNeedsAVisitor() throws Exception {
        Site.start(Site.SITE);
        VMultiValCookie cookie = new VMultiValCookie();
        cookie.create("profile");
        // Without an x-vgn-visitor-id header setValue throws, and a request cookie alone, with no
        // visitor header, is not enough for init either.
        assertThrows(MultiValCookieException.class, () -> cookie.setValue("zone", "7"));
        Site.start(Site.SITE).setCookies(new Cookie("profile", "nobody"));
        assertThrows(MultiValCookieException.class, () -> new VMultiValCookie().init("profile"));
    }

    @Test
    void defaultCutterIsBase64() throws Exception {
        // getImpl(null) returns the default cutter, which is the same instance that is registered
        // as 64-1.
        CookieCutter cutter = CookieCutter.getImpl(null);
        assertSame(cutter, CookieCutter.getImpl("64-1"));
        // Non-ASCII text survives encode and decode, and text that the cutter cannot decode raises
        // CookieCutterException.
        assertEquals("aMOpbGxv", cutter.encode("héllo"));
        assertEquals("héllo", cutter.decode("aMOpbGxv"));
        assertThrows(CookieCutterException.class, () -> cutter.decode("%%%"));
    }

    @Test
    void cutterRegistryRules() throws Exception {
        CookieCutter original = CookieCutter.getImpl(null);
        // Empty and null names are refused, and a refused default leaves the previous default in
        // place.
        assertThrows(CookieCutterException.class, () -> CookieCutter.registerCutter(new Reverser("")));
        assertThrows(CookieCutterException.class, () -> CookieCutter.registerDefaultCutter(new Reverser(null)));
        assertSame(original, CookieCutter.getImpl(null));
        assertThrows(CookieCutterException.class, () -> CookieCutter.getImpl("nope"));

        Reverser reverser = new Reverser("rev2");
        // The new default can also be found by its own name. The finally block restores the
        // previous default even if an assertion fails, because the registry is static.
        CookieCutter.registerDefaultCutter(reverser);
        try {
            assertSame(reverser, CookieCutter.getImpl(null));
            assertSame(reverser, CookieCutter.getImpl("rev2"));
        } finally {
            CookieCutter.registerDefaultCutter(original);
        }
        assertSame(original, CookieCutter.getImpl(null));

        Reverser unnamed = new Reverser("x");
        // setName refuses the default cutter's name 64-1 and null, and accepts an unused name.
        assertThrows(CookieCutterException.class, () -> unnamed.setName("64-1"));
        assertThrows(CookieCutterException.class, () -> unnamed.setName(null));
        unnamed.setName("free");
        assertEquals("free", unnamed.getName());

        // removeImpl returns the removed cutter, after which lookup by that name fails. Removing
        // null returns null.
        assertSame(reverser, CookieCutter.removeImpl("rev2"));
        assertThrows(CookieCutterException.class, () -> CookieCutter.getImpl("rev2"));
        assertNull(CookieCutter.removeImpl(null));
    }
}
