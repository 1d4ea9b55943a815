/*
 * Checks VgnInit start-up. It must load the local config and the template metadata, and initialize
 * must switch to another config id when given home and bin directories. A missing cache file must
 * be refused. A reload sent over the notification socket must make newly added template metadata
 * visible.
 */
package com.garderen.cds.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garderen.cds.client.Site;
import com.garderen.cds.client.beans.CDSException;
import com.garderen.cds.client.beans.LocalConfig;
import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VignettePageContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/** Start a page. */
class VgnInitTest {

    @Test
    void initializeReadsConfigAndTemplateMetadata() throws Exception {
        Site.start(Site.SITE);
        assertEquals(Site.SITE, VignettePageContext.getJspCfgId());
        assertEquals("content", new LocalConfig().getContentDBName());
        // The path /templates/index is expected to map to template id 12 in the loaded metadata.
        assertEquals(12, TemplateMetaData.getInstance().getTemplateId("/templates/index"));
    }

    @Test
    void initializeWithHomeAndBinDirsStartsThatConfig() throws Exception {
        Site.start(Site.SITE);
        // The four-argument form must make Site.DEV the current config id. The home and bin paths
        // are not checked below.
        VgnInit.getInstance().initialize("/opt/home", "/opt/home/bin", Site.DEV, Site.cacheFile);
        assertEquals(Site.DEV, VignettePageContext.getJspCfgId());
        // Reading $MYCDS$/CONFIG_TYPE confirms that values now come from the newly started config.
        assertEquals("Development", LocalConfigImpl.getInstance().getConfigValue("$MYCDS$/CONFIG_TYPE"));
    }

    @Test
    void missingCacheFileIsRefused() throws Exception {
        Site.start(Site.SITE);
        // The cache file path names a file that is never created under Site.dir, so initialize
        // must throw CDSException.
        assertThrows(CDSException.class, () -> VgnInit.getInstance().initialize(
            "/cds-9-9-None/ape/pg/jsp/page.jsp", Site.dir.resolve("missing.cfg").toString()));
    }

    @Test
    void notificationReloadsTemplateMetadata() throws Exception {
        Site.start(Site.SITE);
        // The appended pipe-separated line adds template id 15 at /templates/added. It needs its
        // trailing newline so that it stands as its own line.
        Files.writeString(Site.dir.resolve("templates.meta"), "15|3|/templates/added|articles|jsp\n", StandardOpenOption.APPEND);
        try (Socket socket = new Socket("localhost", Site.notifyPort)) {
            // Autoflush sends the command at once. Waiting for the OK reply before the lookup
            // ensures the reload has finished.
            new PrintWriter(socket.getOutputStream(), true).println("reload");
            assertEquals("OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        assertEquals(15, TemplateMetaData.getInstance().getTemplateId("/templates/added"));
    }
}
