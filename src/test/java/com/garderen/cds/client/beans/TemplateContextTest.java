/*
 * Checks TemplateContext and VgnLocale. TemplateContext builds CURLs and component includes from
 * the template metadata in the site config, and reads request state from x-vgn headers and request
 * attributes. A CURL is the template path followed by a segment of the form
 * 0,templateId,packedContentId,00.extension, with 1 in place of 0 for components, plus an optional
 * query. URL tracking appends visitor and session parameters, and a cached tracked or personalized
 * CURL becomes a server-side include instead. VgnLocale parses the x-vgn-locale header. Each test
 * calls Site.start with header name-value pairs before it creates a TemplateContext, since headers
 * and config are read from the current request.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;

import java.util.Hashtable;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** CURLs, components, the request, the client locale. */
class TemplateContextTest {
    /**
     * Under Site.SITE, /templates/index has template id 12 and the default extension jsp, and the
     * content id article-7 reaches the CURL unchanged.
     */
    private static final String CURL = "/templates/index/0,12,article-7,00.jsp";
    /**
     * This is the start of the server-side include used for personalized CURLs and for tracked,
     * cached ones. The URL-encoded CURL follows spec=, and the directive is then closed.
     */
    private static final String PZN = "<!--#include virtual=\"/ServerSideFunction/curl_pzn?spec=";

    /** A packer that keeps the id as given, so braces reach makeCURL. */
    private static final IContentIdPacker AS_GIVEN = new IContentIdPacker() {
        public String packAsString(String id) { return id; }
        public String packAsHashtable(Hashtable hashtable) { return null; }
        public String unpackAsString(String packed) { return packed; }
        public Hashtable unpackAsHashtable(String packed) { return null; }
    };

    @Test
    void makeCURLBuildsFromTemplateMetadata() throws Exception {
        Site.start(Site.SITE);
        TemplateContext tc = new TemplateContext();
        assertEquals(CURL, tc.makeCURL("/templates/index", "article-7", null));
        // A path without a leading slash or with a trailing slash is normalized, and the
        // one-argument form leaves the content id empty.
        assertEquals("/templates/index/0,12,,00.jsp", tc.makeCURL("templates/index/"));
        // In the eight-argument form the extension replaces jsp, the scheme and a colon are put
        // before the path, and the query string follows a question mark.
        assertEquals("https:/templates/index/0,12,article-7,00.htm?a=1",
            tc.makeCURL("/templates/index", "article-7", "a=1", "htm", "https", null, false, false));
        Hashtable<String, String> query = new Hashtable<>();
        query.put("q", "a b");
        // A Hashtable query is form-encoded, so the space becomes a plus sign.
        assertEquals("/templates/index/0,12,,00.jsp?q=a+b", tc.makeCURL("/templates/index", null, query));
    }

    @Test
    void makeCURLAddsTrackingAndCampaign() throws Exception {
        // Tracking is on, with visitor and session headers. The session header is URL-decoded and
        // then form-encoded in the CURL, and the campaign rule and trigger are joined as
        // vgn_rms_id=R_T after the caller's query.
        Site.start(Site.SITE, "x-vgn-url-track", "1", "x-vgn-visitor-id", "v42", "x-vgn-session-id", "s%201",
            "x-vgn-cpgn-rule", "R", "x-vgn-cpgn-trigger", "T");
        TemplateContext tc = new TemplateContext();
        assertEquals(CURL + "?vgnvisitor=v42&vgncontext=s+1&a=1&vgn_rms_id=R_T", tc.makeCURL("/templates/index", "article-7", "a=1"));
        // A true ninth argument drops the campaign id. When the seventh and eighth arguments are
        // true as well, no parameters are added at all.
        assertEquals(CURL + "?vgnvisitor=v42&vgncontext=s+1",
            tc.makeCURL("/templates/index", "article-7", null, null, null, null, false, false, true));
        assertEquals(CURL, tc.makeCURL("/templates/index", "article-7", null, null, null, null, true, true, true));
    }

    @Test
    void trackedCachedCURLIsWrappedOnlyWhenOmsIsInstalled() throws Exception {
        String[] headers = {"x-vgn-url-track", "1", "x-vgn-cached", "1", "x-vgn-visitor-id", "v42"};
        Site.start(Site.SITE, headers);
        TemplateContext tc = new TemplateContext();
        // A tracked and cached CURL is URL-encoded into the include, without any tracking
        // parameters.
        assertEquals(PZN + "%2Ftemplates%2Findex%2F0%2C12%2Carticle-7%2C00.jsp\"-->", tc.makeCURL("/templates/index", "article-7", null));
        // setNotCached turns caching off for this context, so the plain tracked CURL comes back.
        tc.setNotCached();
        assertEquals(CURL + "?vgnvisitor=v42", tc.makeCURL("/templates/index", "article-7", null));

        Site.start(Site.DEV, headers);
        // Under Site.DEV the same headers give a plain CURL, with neither an include nor tracking
        // parameters.
        assertEquals(CURL, new TemplateContext().makeCURL("/templates/index", "article-7", null));
    }

    @Test
    void makeCURLPZNKeepsPersonalizedRegions() throws Exception {
        Site.start(Site.SITE);
        // Under Site.SITE, makeCURLPZN wraps the CURL in the include even without any tracking
        // headers.
        assertEquals(PZN + "%2Ftemplates%2Findex%2F0%2C12%2C%7Bmenu%3A1%7D%2C00.jsp\"-->",
            new TemplateContext().makeCURLPZN("/templates/index", "{menu:1}", null));

        Site.start(Site.DEV);
        TemplateContext tc = new TemplateContext();
        // Under Site.DEV no include is made. A brace region that contains ':' stays unencoded,
        // nested braces included, while the text around it is encoded.
        assertEquals("/templates/index/0,12,x%2F{a{b:c}d:e},00.jsp", tc.makeCURLPZN("/templates/index", "x/{a{b:c}d:e}", null));
        assertEquals("/templates/index/0,12,{a:b}%2Fx+y,00.jsp", tc.makeCURLPZN("/templates/index", "{a:b}/x y", null));
        // a region without ':' is not personalized and is encoded with the rest
        assertEquals("/templates/index/0,12,%7Ba%7D,00.jsp", tc.makeCURLPZN("/templates/index", "{a}", null));
    }

    @Test
    void makeCURLValidatesExtensions() throws Exception {
        Site.start(Site.SITE);
        TemplateContext tc = new TemplateContext();
        // html is accepted for this template but asp is not. Under Site.SITE the legacy template,
        // id 13, rejects xyz.
        assertEquals("/templates/index/0,12,,00.html", tc.makeCURL("/templates/index", "", null, "html", null, null, false, false));
        assertThrows(TemplateContextException.class, () -> tc.makeCURL("/templates/index", "", null, "asp", null, null, false, false));
        assertThrows(TemplateContextException.class, () -> tc.makeCURL("/templates/legacy", "", null, "xyz", null, null, false, false));

        // only TSP templates may skip validation, by config
        Site.start(Site.DEV);
        TemplateContext dev = new TemplateContext();
        // Under Site.DEV the legacy template skips the check and takes xyz, while index still
        // refuses it.
        assertEquals("/templates/legacy/0,13,,00.xyz", dev.makeCURL("/templates/legacy", "", null, "xyz", null, null, false, false));
        assertThrows(TemplateContextException.class, () -> dev.makeCURL("/templates/index", "", null, "xyz", null, null, false, false));
    }

    @Test
    void makeCURLStripsDomainPrefix() throws Exception {
        Site.start(Site.SITE, "x-vgn-domain-prefix", "/en");
        TemplateContext tc = new TemplateContext();
        // A template path that starts with the request's domain prefix loses the prefix; with /fr
        // given as the sixth argument, /en is kept.
        assertEquals("/templates/news/0,14,,00.jsp", tc.makeCURL("/en/templates/news"));
        assertEquals("/en/templates/news/0,14,,00.jsp", tc.makeCURL("/en/templates/news", "", null, null, null, "/fr", false, false));
    }

    @Test
    void trackingSkipsExcludedFolders() throws Exception {
        // The exclude header is URL-encoded and lists folders separated by |. The folder templates
        // excludes /templates/index but not /templatesX/index, and a blank path is not tracked.
        Site.start(Site.SITE, "x-vgn-url-track", "true", "x-vgn-visitor-id", "v42", "x-vgn-pzn-url-exclude", "other%7Ctemplates");
        TemplateContext tc = new TemplateContext();
        assertFalse(tc.isURLTrackingForPath("/templates/index"));
        assertTrue(tc.isURLTrackingForPath("/templatesX/index"));
        assertFalse(tc.isURLTrackingForPath(" "));
        // A path in an excluded folder gets no tracking parameters even with tracking on.
        assertEquals(CURL, tc.makeCURL("/templates/index", "article-7", null));
    }

    @Test
    void makeCURLRefusals() throws Exception {
        Site.start(Site.SITE);
        TemplateContext tc = new TemplateContext();
        // Unknown and empty template paths are refused.
        assertThrows(TemplateContextException.class, () -> tc.makeCURL("/templates/nope"));
        assertThrows(TemplateContextException.class, () -> tc.makeCURL(""));
        // With the seventh argument set, the eighth must be set too.
        assertThrows(TemplateContextException.class,
            () -> tc.makeCURL("/templates/index", "a", null, null, null, null, true, false), "no tracking needs noSSI");
        // The pass-through packer keeps the braces in the packed id, so the personalization rules
        // apply to it.
        tc.setContentIdPacker(AS_GIVEN);
        assertThrows(TemplateContextException.class,
            () -> tc.makeCURL("/templates/index", "{a:b}", null, null, null, null, false, true), "personalization needs SSI");
        assertThrows(TemplateContextException.class,
            () -> tc.makeCURL("/templates/index", "{a:b}", null, null, null, null, true, true), "personalization needs tracking");
        // When both tracking and SSI are allowed, the personalized id is wrapped in the include.
        assertEquals(PZN + "%2Ftemplates%2Findex%2F0%2C12%2C%7Ba%3Ab%7D%2C00.jsp\"-->", tc.makeCURL("/templates/index", "{a:b}", null));
    }

    @Test
    void makeComponentIsAnInclude() throws Exception {
        Site.start(Site.SITE);
        TemplateContext tc = new TemplateContext();
        // A component is a server-side include of the component prefix followed by the CURL.
        assertEquals("<!--#include virtual=\"/component" + CURL + "\"-->", tc.makeComponent("/templates/index", "article-7"));
        Hashtable<String, String> id = new Hashtable<>();
        id.put("id", "7");
        // A Hashtable content id is packed as URL-encoded key=value pairs, and the segment starts
        // with 1 because this is a component.
        assertEquals("<!--#include virtual=\"/component/templates/index/1,12,id%3D7,00.jsp\"-->", tc.makeComponent("/templates/index", id, null, true));
        // The personalized form points at component_pzn instead of curl_pzn.
        assertEquals("<!--#include virtual=\"/ServerSideFunction/component_pzn?spec=%2Ftemplates%2Findex%2F1%2C12%2C%7Ba%3Ab%7D%2C00.htm\"-->",
            tc.makeComponentPZN("/templates/index", "{a:b}", "htm", true));
        // each config keeps its own component prefix
        Site.start(Site.DEV);
        assertEquals("<!--#include virtual=\"/devcomponent" + CURL + "\"-->", new TemplateContext().makeComponent("/templates/index", "article-7"));
        Site.start(Site.SITE);
        // Back under Site.SITE the prefix is /component again, so the prefix loaded for Site.DEV
        // does not carry over.
        assertEquals("<!--#include virtual=\"/component" + CURL + "\"-->", new TemplateContext().makeComponent("/templates/index", "article-7"));
    }

    @Test
    void makeComponentIncludesJspWithoutThePlugin() throws Exception {
        // With x-vgn-is-vgn-path set to 0, makeComponent includes the template's JSP directly
        // through the response and returns an empty string.
        MockHttpServletRequest request = Site.start(Site.SITE, "x-vgn-is-vgn-path", "0");
        TemplateContext tc = new TemplateContext();
        assertEquals("", tc.makeComponent("/templates/index", "article-7"));
        assertEquals("/templates/index.jsp", Site.response().getIncludedUrl());
        // The include leaves no vgn-templatepath attribute on the request.
        assertNull(request.getAttribute("vgn-templatepath"));
        // The legacy template is refused in this mode.
        assertThrows(TemplateContextException.class, () -> tc.makeComponent("/templates/legacy", "a"));

        // inside an included component, the component's context comes from request attributes
        request.setAttribute("vgn-templatepath", "/templates/index");
        request.setAttribute("vgn-contentid", "article-7");
        request.setAttribute("vgn-iscomponent", "1");
        request.setAttribute("vgn-path", "/templates/index.jsp");
        assertTrue(tc.isComponentRequest());
        assertEquals("/templates/index", tc.getTemplatePath());
        assertEquals("article-7", tc.getContentIdAsString());
        assertEquals("/templates/index.jsp", tc.getPath());
    }

    @Test
    void readsTheRequestHeaders() throws Exception {
        Site.start(Site.SITE, "x-vgn-cgi-server-name", "www.example.org", "x-vgn-cgi-server-port", "443",
            "x-vgn-cgi-server-port-secure", "1", "x-vgn-component", "true", "x-vgn-cached", "1",
            "x-vgn-base-path", "/templates/index", "x-vgn-browser-features", "frames&tables",
            "x-vgn-pg-request-path", "/templates/index/0,12,a,00.jsp", "x-vgn-visitor-id", "v42",
            "x-vgn-session-id", "s%201", "x-vgn-url-track", "1", "x-vgn-content-field", "id%3D7%26t%3Dnews",
            "x-vgn-visitor-cookie", "VGNV", "x-vgn-curl-escaped", "e", "x-vgn-curl-unescaped", "u");
        TemplateContext tc = new TemplateContext();
        assertEquals("www.example.org", tc.getWsHost());
        // The port is returned as text, and secure is true for the header value 1.
        assertEquals("443", tc.getWsPort());
        assertTrue(tc.isWsSecure());
        assertTrue(tc.isComponentRequest());
        assertTrue(tc.isCached());
        assertEquals("/templates/index", tc.getTemplatePath());
        // The template id and the default table come from the config entry for the base path.
        assertEquals(12, tc.getTemplateId());
        assertEquals("articles", tc.getDefaultTableName());
        // The features header is split on &, giving two entries.
        assertEquals(2, tc.getBrowserCapabilities().size());
        assertTrue(tc.isBrowserSupported("frames"));
        assertFalse(tc.isBrowserSupported("java"));
        assertEquals("/templates/index/0,12,a,00.jsp", tc.getPath());
        assertEquals("v42", tc.getVisitorId());
        // The session id is URL-decoded.
        assertEquals("s 1", tc.getVisitorContextId());
        assertTrue(tc.isURLTracking());
        // x-vgn-content-field is URL-decoded and parsed as a query, and each key maps to an array
        // of Strings.
        assertArrayEquals(new String[] {"news"}, (String[]) tc.getContentIdValues().get("t"));
        assertEquals("id=7&t=news", tc.getContentIdAsString());
        assertEquals("VGNV", tc.getVisitorCookieName());
        assertEquals("e", tc.getUnescapedCURL());
        assertEquals("u", tc.getEscapedCURL());
        // When there is no domain prefix header, the result is null.
        assertNull(tc.getDomainPrefix());
    }

    @Test
    void domainPrefixAndMissingHeaders() throws Exception {
        MockHttpServletRequest request = Site.start(Site.SITE, "x-vgn-domain-prefix", "/en", "x-vgn-base-path", "/templates/news");
        TemplateContext tc = new TemplateContext();
        assertEquals("/en", tc.getDomainPrefix());
        // The template path puts the domain prefix before the base path, while the table is still
        // found for the path without the prefix.
        assertEquals("/en/templates/news", tc.getTemplatePath());
        assertEquals("news", tc.getDefaultTableName());
        // These getters throw when their header is absent, whereas the browser capabilities getter
        // returns null.
        assertThrows(TemplateContextException.class, tc::getWsHost);
        assertThrows(TemplateContextException.class, tc::getWsPort);
        assertThrows(TemplateContextException.class, tc::isWsSecure);
        assertThrows(TemplateContextException.class, tc::getVisitorCookieName);
        assertNull(tc.getBrowserCapabilities());
        // A request attribute supplies the session id when no header does.
        request.setAttribute("com.garderen.x-vgn-session-id", "s2");
        assertEquals("s2", tc.getVisitorContextId());

        // removeHeader comes first because addHeader on the mock request adds a second value
        // instead of replacing the first.
        request.removeHeader("x-vgn-base-path");
        request.addHeader("x-vgn-base-path", "/templates/nope");
        // A base path with no template in the config makes the id and table lookups throw.
        assertThrows(TemplateContextException.class, tc::getTemplateId);
        assertThrows(TemplateContextException.class, tc::getDefaultTableName);
    }

    @Test
    void setsTheResponse() throws Exception {
        Site.start(Site.SITE, "x-vgn-cached", "1");
        TemplateContext tc = new TemplateContext();
        tc.setNotCached();
        assertFalse(tc.isCached());
        // setNotCached also writes x-vgn-cached 0 to the response.
        assertEquals("0", Site.response().getHeader("x-vgn-cached"));
        tc.setClientLocale("fr_FR");
        Cookie cookie = Site.response().getCookie("vgn_client_locale");
        // The locale is stored in the vgn_client_locale cookie with path /, and an empty locale is
        // refused.
        assertEquals("fr_FR", cookie.getValue());
        assertEquals("/", cookie.getPath());
        assertThrows(TemplateContextException.class, () -> tc.setClientLocale(""));
    }

    @Test
    void vgnLocaleReadsTheLocaleHeaders() throws Exception {
        // The locale header has the form language_country.encoding@sortorder, and the two
        // defaulted flags are 1 or 0.
        Site.start(Site.SITE, "x-vgn-locale", "en_US.UTF-8@phonebook", "x-vgn-locale-origin", "browser",
            "x-vgn-locale-terr-defaulted", "1", "x-vgn-locale-enc-defaulted", "0");
        VgnLocale locale = new VgnLocale();
        assertEquals("en", locale.getLanguage());
        assertEquals("US", locale.getCountry());
        assertEquals("UTF-8", locale.getEncoding());
        assertEquals("phonebook", locale.getSortOrder());
        assertEquals("browser", locale.getOrigin());
        assertTrue(locale.isCountryDefaulted());
        assertFalse(locale.isEncodingDefaulted());
        // parts past the fourth are skipped
        Site.start(Site.SITE, "x-vgn-locale", "en_US.ISO_8859-1@euro");
        assertEquals("en", new VgnLocale().getLanguage());
    }

    @Test
    void vgnLocaleRefusesMissingParts() throws Exception {
        // With only a language in the header, the getters for the missing parts throw, as do those
        // whose headers were never sent. With no locale header at all, even getLanguage throws.
        Site.start(Site.SITE, "x-vgn-locale", "en");
        VgnLocale locale = new VgnLocale();
        assertEquals("en", locale.getLanguage());
        assertThrows(TemplateContextException.class, locale::getCountry);
        assertThrows(TemplateContextException.class, locale::getOrigin);
        assertThrows(TemplateContextException.class, locale::isCountryDefaulted);
        assertThrows(TemplateContextException.class, locale::isEncodingDefaulted);
        Site.start(Site.SITE);
        assertThrows(TemplateContextException.class, new VgnLocale()::getLanguage);
    }
}
