/*
 * Starts a local demo: seeds an in-memory H2 database from the bundled schema, then serves every
 * path on a loopback Jetty port through one servlet. For each GET, the servlet fills the page
 * context, runs VgnInit's initialization and status output, and appends the CURL that
 * TemplateContext builds from the path and id parameters.
 */
package example;

import com.garderen.cds.client.beans.TemplateContext;
import com.garderen.cds.client.beans.TemplateContextException;
import com.garderen.cds.client.impl.VgnInit;
import com.garderen.common.client.util.VignettePageContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.tools.RunScript;

/**
 * The beans in a servlet container: an embedded Jetty on a loopback port, an H2 database from the
 * shipped schema, and one servlet that does a page's part. Run from the project root:
 * ExampleServer [port].
 */
public class ExampleServer {
    static final String JSP_ID = "/cds-1-2-Site/ape/pg/jsp/page.jsp";
    static final String CACHE_FILE = "example/cds-1-2-Site/cds.cfg";

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw before any database or server work.
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes
        // at the end of the try block, so the seeded rows remain for the server.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "sa")) {
            RunScript.execute(con, new InputStreamReader(ExampleServer.class.getResourceAsStream("/cds-schema.sql"), StandardCharsets.UTF_8));
            con.createStatement().execute("INSERT INTO next_id VALUES ('articles', 1), ('news', 1)");
            con.createStatement().execute("INSERT INTO vgn_ci VALUES (1, '1', 'Record', 'Live', 'articles', 'localhost', 'content')");
        }
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new PageServlet()), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("example page on http://127.0.0.1:" + port + "/page?path=/templates/index&id=article-7");
        server.join();
    }

    /** Answers with the status report and the CURL for the path and id parameters. */
    public static class PageServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Filled in before any VgnInit or TemplateContext call in this method, so whatever
            // those read from the page context belongs to this request.
            VignettePageContext.setRequest(request);
            VignettePageContext.setResponse(response);
            VignettePageContext.setOut(null);
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            try {
                // Runs on every GET with the fixed JSP id and the relative config path.
                VgnInit.getInstance().initialize(JSP_ID, CACHE_FILE);
                VgnInit.getInstance().status(getServletConfig(), request, out);
                String curl;
                try {
                    curl = new TemplateContext().makeCURL(request.getParameter("path"), request.getParameter("id"), null);
                } catch (TemplateContextException e) {
                    // A failure to build the CURL is shown in its place rather than failing the
                    // page.
                    curl = e.getMessage();
                }
                // The & is escaped before <, so the &lt; just produced is not escaped again: a<b&c
                // becomes a&lt;b&amp;c.
                out.write("\n<p>CURL: " + curl.replace("&", "&amp;").replace("<", "&lt;") + "</p>\n");
            } catch (Exception e) {
                // Any other exception, including one from initialization or status, becomes a
                // ServletException for the container to report.
                throw new ServletException(e);
            }
        }
    }
}
