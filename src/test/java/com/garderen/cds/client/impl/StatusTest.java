/*
 * Checks the HTML status report that VgnInit writes for a servlet config and request. A working
 * setup must show green lines for both databases and for template metadata, along with the
 * configured names, the JDBC URL and the log file. A broken setup must show red lines and the
 * cause. A further test only checks that the no-argument status call does not throw under two
 * configs.
 */
package com.garderen.cds.client.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;
import com.garderen.common.client.util.VignettePageContext;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletConfig;

/** Status report. */
class StatusTest {

    /**
     * Writes the report into a StringWriter and returns it as text. The request is taken from
     * VignettePageContext, not built here.
     */
    private static String report() throws Exception {
        StringWriter out = new StringWriter();
        VgnInit.getInstance().status(new MockServletConfig(), VignettePageContext.getRequest(), out);
        return out.toString();
    }

    @Test
    void reportShowsWorkingDatabasesMetadataAndConfig() throws Exception {
        Site.start(Site.SITE, "x-vgn-base-path", "/templates/index");
        String report = report();
        // Each assertion passes the whole report as its message, so a failure shows everything
        // that was written.
        assertTrue(report.contains("<span style='color:green'>JDBC to the Content database is functioning."), report);
        assertTrue(report.contains("<span style='color:green'>JDBC to the System database is functioning."), report);
        assertTrue(report.contains("<span style='color:green'>The Template Meta Data is available."), report);
        assertTrue(report.contains("Content DB Name : content<br>"), report);
        assertTrue(report.contains("System JDBC Url : " + Site.DB_URL + "<br>"), report);
        assertTrue(report.contains("Visitor DB Name : visitors<br>"), report);
        assertTrue(report.contains("Log File\t: " + Site.dir.resolve("cds.log")), report);
    }

    @Test
    void reportShowsFailuresInRed() throws Exception {
        // Site.DEV with base path /templates/nope is expected to fail twice: the content database
        // driver cannot load and the template metadata is not available. The system database must
        // still report as working.
        Site.start(Site.DEV, "x-vgn-base-path", "/templates/nope");
        String report = report();
        assertTrue(report.contains("<span style='color:red'>There was a problem connecting to the Content database.<o:p></o:p></span></p>Unable to load driver: org.example.NoSuchDriver"), report);
        assertTrue(report.contains("<span style='color:green'>JDBC to the System database is functioning."), report);
        assertTrue(report.contains("<span style='color:red'>There was a problem accessing the Template Meta Data."), report);
        assertTrue(report.contains("Not Configured"), report);
    }

    @Test
    void quickStatusRuns() throws Exception {
        Site.start(Site.DEV);
        // The no-argument status must not throw under either config, including the one whose
        // content driver fails.
        assertDoesNotThrow(() -> VgnInit.getInstance().status());
        Site.start(Site.SITE);
        assertDoesNotThrow(() -> VgnInit.getInstance().status());
    }
}
