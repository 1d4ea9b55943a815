/*
 * Checks that LocalConfig and LocalConfigImpl return what the config loaded by Site.start holds:
 * names, servers, drivers and URLs for the system, content, template and visitor databases, single
 * variables looked up by path, and passwords, including how an encrypted password flag is handled.
 */
package com.garderen.cds.client.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderen.cds.client.Site;
import com.garderen.cds.client.impl.LocalConfigImpl;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Read the configuration. */
class LocalConfigTest {

    @Test
    void gettersReturnConfiguredValues() throws Exception {
        Site.start(Site.SITE);
        LocalConfig config = new LocalConfig();
        assertEquals("PUBLIC", config.getSysDBName());
        assertEquals("dbhost", config.getSysDBServerName());
        assertEquals("org.h2.Driver", config.getSysJDBCDriverName());
        assertEquals(Site.DB_URL, config.getSysJDBCUrl());
        assertEquals("content", config.getContentDBName());
        assertEquals("dbhost", config.getContentDBServerName());
        assertEquals("org.h2.Driver", config.getContentJDBCDriverName());
        assertEquals(Site.DB_URL, config.getContentJDBCUrl());
        assertEquals("templates", config.getTemplateDBName());
        // The template database has its own server, tplhost, while the other databases use dbhost.
        assertEquals("tplhost", config.getTemplateDBServerName());
        assertEquals("visitors", config.getVisitorDBName());
        assertEquals("dbhost", config.getVisitorDBServerName());
        assertEquals(Site.DB_URL, config.getVisitorJDBCUrl());
        assertEquals("org.h2.Driver", config.getVisitorJDBCDriverName());
        assertEquals(Site.SITE, config.getAPEId());
    }

    @Test
    void getConfigValueReturnsInterpVariablesOnly() throws Exception {
        Site.start(Site.SITE);
        LocalConfig config = new LocalConfig();
        // Through LocalConfig, SITE_TITLE can be read, but the content username variable returns
        // null.
        assertEquals("Garden", config.getConfigValue("$MYCDS$/ape/pg/SITE_TITLE"));
        assertNull(config.getConfigValue("$MYCDS$/ape/pg/CONTENT_DB_USERNAME"));
    }

    @Test
    void missingVariableIsNullAndLogged() throws Exception {
        Site.start(Site.SITE);
        // A variable that is not set returns null and is logged under its expanded path, with
        // $MYCDS$ replaced by /cds-1-2-Site.
        assertNull(LocalConfigImpl.getInstance().getConfigValue("$MYCDS$/NOT_THERE"));
        assertTrue(Files.readString(Site.dir.resolve("cds.log")).contains("/cds-1-2-Site/NOT_THERE"));
    }

    @Test
    void encryptedPasswordIsRefused() throws Exception {
        Site.start(Site.SYBASE);
        // Site.SYBASE flags the content password as encrypted, and reading it throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> LocalConfigImpl.getInstance().getContentDBPassword());
        // without the flag a password is plain
        Site.start(Site.DB2);
        assertEquals("tpl", LocalConfigImpl.getInstance().getTemplateDBPassword());
        // A password that is not set returns null.
        assertNull(LocalConfigImpl.getInstance().getContentDBPassword());
    }
}
