/*
 * Prepares the tests' installation once, then starts pages against it. The first call to start
 * runs setUp, which creates a directory named cds-1-2-Site under a new temp directory in target,
 * picks three free ports, and writes the config cache file with its placeholders replaced. setUp
 * also copies the metafile and loads the in-memory H2 database from the schema and the test data.
 * Each start call then binds a mock request and response to the current thread's page context and
 * runs VgnInit for the given config id.
 */
package com.garderen.cds.client;

import com.garderen.cds.client.impl.VgnInit;
import com.garderen.common.client.util.VignettePageContext;

import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The tests' installation: the config cache file from src/test/resources with its paths and
 * loopback ports filled in, the template metafile, and the H2 database from the shipped schema.
 */
public class Site {
    public static final String SITE = "/cds-1-2-Site/ape/pg/jsp/page.jsp";
    public static final String DEV = "/cds-1-3-Dev/ape/pg/jsp/page.jsp";
    public static final String SYBASE = "/cds-1-4-Syb/ape/pg/jsp/page.jsp";
    public static final String DB2 = "/cds-1-5-Db2/ape/pg/jsp/page.jsp";
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the data loaded in setUp survives for every later db() call.
     */
    public static final String DB_URL = "jdbc:h2:mem:cds;DB_CLOSE_DELAY=-1";

    public static Path dir;
    public static String cacheFile;
    public static int cmPort, devCmPort, notifyPort;

    private static synchronized void setUp() throws Exception {
        // A set dir marks setUp as done, so the directory, ports and database are made once per
        // JVM; synchronized keeps concurrent first calls from both running it.
        if (dir != null) return;
        Path root = Files.createDirectories(Paths.get("target"));
        dir = Files.createDirectory(Files.createTempDirectory(root, "site").resolve("cds-1-2-Site")).toAbsolutePath();
        cmPort = freePort();
        devCmPort = freePort();
        notifyPort = freePort();
        String cfg = Files.readString(Paths.get("src/test/resources/cds.cfg"))
            .replace("@DIR@", dir.toString())
            .replace("@CM_PORT@", "" + cmPort)
            .replace("@DEV_CM_PORT@", "" + devCmPort)
            .replace("@NOTIFY_PORT@", "" + notifyPort);
        cacheFile = Files.writeString(dir.resolve("cds.cfg"), cfg).toString();
        Files.copy(Paths.get("src/test/resources/templates.meta"), dir.resolve("templates.meta"));
        try (Connection con = db()) {
            RunScript.execute(con, new InputStreamReader(Site.class.getResourceAsStream("/cds-schema.sql"), StandardCharsets.UTF_8));
            RunScript.execute(con, Files.newBufferedReader(Paths.get("src/test/resources/test-data.sql")));
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, which is read and then released for
        // the config to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "sa", "sa");
    }

    /**
     * Starts a page of that config id as a JSP page does: a new request carrying the given header
     * names and values, handed to the page context with its response, then VgnInit.
     */
    public static MockHttpServletRequest start(String jspId, String... headers) throws Exception {
        setUp();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Headers alternate name and value: start(id, "A", "1", "B", "2") adds A: 1 and B: 2. An
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        VignettePageContext.setRequest(request);
        VignettePageContext.setResponse(new MockHttpServletResponse());
        VignettePageContext.setOut(null);
        VgnInit.getInstance().initialize(jspId, cacheFile);
        return request;
    }

    public static MockHttpServletResponse response() {
        return (MockHttpServletResponse) VignettePageContext.getResponse();
    }
}
