/*
 * Checks how LocalConfigImpl.init takes its settings from a servlet config. The cache file can
 * come from a context init parameter or a context attribute. The config id can come from an init
 * parameter or from a Vgn_ConfigId file at the web root. Init must fail when no cache file is set.
 * Each test checks the resulting jsp config id and one value from the loaded configuration.
 */
package com.garderen.cds.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garderen.cds.client.Site;
import com.garderen.cds.client.beans.CDSException;
import com.garderen.cds.client.beans.LocalConfig;
import com.garderen.common.client.util.VignettePageContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Start a servlet. */
class ServletStartTest {

    @Test
    void initFromContextParameters() throws Exception {
        Site.start(Site.SITE);
        MockServletContext context = new MockServletContext();
        context.addInitParameter("Vgn_CacheFile", Site.cacheFile);
        context.addInitParameter("Vgn_ConfigId", "params.jsp");
        LocalConfigImpl.getInstance().init(new MockServletConfig(context));
        // The bare name params.jsp is expected back as the full page path
        // /cds-1-2-Site/ape/pg/jsp/params.jsp.
        assertEquals("/cds-1-2-Site/ape/pg/jsp/params.jsp", VignettePageContext.getJspCfgId());
        assertEquals("dbhost", new LocalConfig().getContentDBServerName());
    }

    @Test
    void initFromAttributeAndConfigIdFile() throws Exception {
        Site.start(Site.SITE);
        Path webRoot = Files.createDirectories(Site.dir.resolve("webapp"));
        // The trailing newline written here must be dropped, since the assertion below expects
        // file.jsp alone.
        Files.writeString(webRoot.resolve("Vgn_ConfigId"), "file.jsp\n");
        // A file: base path with a FileSystemResourceLoader makes the mock context resolve
        // resources on disk under webRoot, so the Vgn_ConfigId file can be found.
        MockServletContext context = new MockServletContext("file:" + webRoot, new FileSystemResourceLoader());
        context.setAttribute("Vgn_CacheFile", Site.cacheFile);
        LocalConfigImpl.getInstance().init(new MockServletConfig(context));
        assertEquals("/cds-1-2-Site/ape/pg/jsp/file.jsp", VignettePageContext.getJspCfgId());
        assertEquals("Oracle", LocalConfigImpl.getInstance().getContentDbType());
    }

    @Test
    void missingCacheFileSettingIsRefused() {
        // An empty context has neither an init parameter nor an attribute for the cache file, so
        // init must throw CDSException.
        assertThrows(CDSException.class, () -> LocalConfigImpl.getInstance().init(new MockServletConfig(new MockServletContext())));
    }
}
