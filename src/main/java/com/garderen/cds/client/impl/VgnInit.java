/*
 * Sets up client state once per config id and renders an HTML status page. One shared instance
 * keeps a map of the config ids that are already initialized. Each call to initialize stores the
 * id and cache file on the page context. The local config, the metadata listener and the template
 * metadata load only while that id is unmarked, and the four-argument variant sets the home and
 * bin directories before delegating. The status methods borrow and return pooled "content" and
 * "system" connections, and the writer variant reports each probe and dumps configuration values
 * as HTML.
 */
package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CDSException;
import com.garderen.cds.client.beans.DBConnection;
import com.garderen.cds.client.beans.TemplateContext;
import com.garderen.common.client.util.MetaDataListener;
import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VSystem;
import com.garderen.common.client.util.VignettePageContext;

import java.io.Writer;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

public class VgnInit
{
  /**
   * Built eagerly at class load, and its private constructor assigns the static map, so the map
   * exists before getInstance can return.
   */
  private final static VgnInit singleton = new VgnInit();
  /**
   * Keyed by config id, and a non-null value means that id has finished loading. In the shown code
   * it is only touched inside the synchronized initialize, which serializes its reads and writes.
   */
  private static Map initialized;

  private VgnInit()
  {
    initialized = new HashMap();
  }

  public static VgnInit getInstance()
  {
    return singleton;
  }

  /**
   * Synchronized so that two threads arriving with the same new id cannot both run the loading
   * block before either marks the id.
   */
  public synchronized void initialize(String sJspId, String sCacheFile) throws CDSException
  {
    // Set the JspCfgId and cache file on the page context.
    VignettePageContext.setJspCfgId(sJspId);
    VignettePageContext.setCdsCacheFile(sCacheFile);
    // The page context is set before this check, so repeat calls still update it and only the
    // loading below is skipped for a known id.
    if (initialized.get(sJspId) == null)
    {
      try
      {
        LocalConfigImpl cf =  LocalConfigImpl.getInstance();
        // The config must be initialized first, because the template metadata call below reads its
        // metafile cache.
        cf.init(sCacheFile, sJspId);	
	MetaDataListener.getInstance();
        MetaDataListener.init();

        TemplateMetaData.initialize(cf.getMetafileCache());
      }
      catch (Exception e)
      {
        // Any failure is wrapped, and because the throw skips the put below, the id stays unmarked
        // and the next call retries the whole load.
        throw new CDSException(e);
      }
    }
    // Set a flag indicating that this JspConfigParm
    // is initialized.
    initialized.put(sJspId, "true");
  }

  /**
   * Not synchronized itself, so the two directory setters run outside the lock and only the
   * delegated call takes it.
   */
  public void initialize(String homeDir, String binDir, String sJspId, String sCacheFile) throws CDSException
  {
    VSystem.setVgnHome(homeDir);
    VSystem.setVgnBinDir(binDir);
    initialize(sJspId, sCacheFile);
  }
  
  /**
   * Quiet probe: exceptions from getConnection are swallowed, and only a connection actually
   * obtained is handed back in finally.
   */
  public void status() throws Exception
  {
    DBConnection dbCon = new DBConnection();
    TemplateContext tc = new TemplateContext();
    Connection con1 = null;

    try
    {
      con1 = dbCon.getConnection("content");
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (con1 != null) dbCon.freeConnection("content", con1);
    }
  }

  public void status(ServletConfig config, HttpServletRequest request, Writer out) throws Exception
  {
    Date date = new Date();
    out.write("<html>");
    out.write("<p class=MsoNormal><span style='font-size:14.0pt;mso-bidi-font-size:14.0pt'>JSP Status<o:p></o:p></span></p> ");
    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt;color:green'>The JSP Page Generator is running. The time is " + date + "<o:p></o:p></span></p>" + "<br>");

    out.write("<br>");
    out.write("<p class=MsoNormal><span style='font-size:14.0pt;mso-bidi-font-size:14.0pt'>JDBC Status<o:p></o:p></span></p> ");
    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt'>Attempting to connect to the Content and System databases...</p> " );

    DBConnection dbCon = new DBConnection();
    TemplateContext tc = new TemplateContext();
    Connection con1 = null;

    try
    {
      con1 = dbCon.getConnection("content");
      out.write("<p class=MsoNormal><span style='color:green'>JDBC to the Content database is functioning.<o:p></o:p></span></p>");
    }
    catch (Exception e)
    {
      // When getConnection throws, con1 is still null, so this branch does nothing and the finally
      // also skips the release.
      if (con1 != null)
      {
        dbCon.freeConnection("content", con1);
        con1 = null;
      }
      out.write("<p class=MsoNormal><span style='color:red'>There was a problem connecting to the Content database.<o:p></o:p></span></p>");
      // String.valueOf turns a null exception message into the text "null", so the write does not
      // fail on a null argument.
      out.write(String.valueOf(e.getMessage()));
    }
    finally
    {
      if (con1 != null) dbCon.freeConnection("content", con1);
    }

    out.write("<p><p>");

    Connection con2 = null;
    try
    {
      // Same pattern as the content probe, but a failure here only writes the message and leaves
      // the release to finally.
      con2 = dbCon.getConnection("system");
      out.write("<p class=MsoNormal><span style='color:green'>JDBC to the System database is functioning.<o:p></o:p></span></p>");
    }
    catch (Exception e)
    {
      out.write("<p class=MsoNormal><span style='color:red'>There was a problem connecting to the System database.<o:p></o:p></span></p>");
      out.write(String.valueOf(e.getMessage()));
    }
    finally
    {
      if (con2 != null) dbCon.freeConnection("system", con2);
    }

    try
    {
      // The returned id is discarded, so only whether this call throws decides between the green
      // and red message.
      tc.getTemplateId();
      out.write("<p class=MsoNormal><span style='color:green'>The Template Meta Data is available.<o:p></o:p></span></p>");
    }
    catch (Exception e)
    {
      out.write("<p class=MsoNormal><span style='color:red'>There was a problem accessing the Template Meta Data.<o:p></o:p></span></p>");
    }

    out.write("<br>");
    LocalConfigImpl lc = LocalConfigImpl.getInstance();
    out.write("<p class=MsoNormal><span style='font-size:14.0pt;mso-bidi-font-size:14.0pt'>JSP Config Parameters<o:p></o:p></span></p> ");

    String myTMD = "MYTMD\t\t: " + lc.getConfigValue("$MYJSP$/MYTMD");
    String myCTLD = "MYCTLD\t\t: " + lc.getConfigValue("$MYJSP$/MYCTLD") + "<br>";
    String myHOST = "MYHOST\t\t: " + lc.getConfigValue("$MYJSP$/MYHOST") + "<br>";
    String myLogFile = "Log File\t: " + lc.getConfigValue("$MYJSP$/LOG_FILE") + "<br>";
    String myTC = "Template Cache\t: " + lc.getConfigValue("$MYJSP$/TEMPLATE_CACHE") + "<br>";
    String myJSP = "JSP Config Id\t: " + lc.getConfigValue("$MYJSP$/CONFIG_ID") + "<br>";

    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt'>" + myTMD + "<br>");
    out.write(myCTLD );
    out.write(myHOST);
    out.write(myJSP  );
    out.write(myLogFile);
    out.write(myTC);

    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt'>Content Database Details</p> ");

    String contentDB = "<p class=MsoNormal><span style='font-size:11.0pt;mso-bidi-font-size:10.0pt'>Content DB Name : " + lc.getContentDBName() + "<br>";
    String contentServerName = "Content DB Server Name : " + lc.getContentDBServerName() + "<br>";
    String contentUrl = "Content JDBC Url : " + lc.getContentJDBCUrl() + "<br>";
    String contentDriver = "Content JDBC Driver Name : " + lc.getContentJDBCDriverName() + "<br>";


    out.write(contentDB);
    out.write(contentServerName);
    out.write(contentUrl);
    out.write(contentDriver);


    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt'>System Database Details</p> ");

    String systemDB = "<p class=MsoNormal><span style='font-size:11.0pt;mso-bidi-font-size:10.0pt'>System DB Name : " + lc.getSysDBName(false) + "<br>";
    String systemServerName = "System DB Server Name : " + lc.getSysDBServerName(false) + "<br>";
    String systemUrl = "System JDBC Url : " + lc.getSystemJDBCUrl(false) + "<br>";
    String systemDriver = "System JDBC Driver Name : " + lc.getSystemJDBCDriverName(false) + "<br>";


    out.write(systemDB);
    out.write(systemServerName);
    out.write(systemUrl);
    out.write(systemDriver);


    out.write("<p class=MsoNormal><span style='font-size:12.0pt;mso-bidi-font-size:12.0pt'>Visitor Database Details</p> ");

    // The null test runs first, so length is never called on a null name, and an empty name is
    // also reported as not configured.
    if (lc.getVisitorDBName() == null || lc.getVisitorDBName().length() == 0)
    {
      out.write("<p class=MsoNormal><span style='font-size:11.0pt;mso-bidi-font-size:10.0pt'>Not Configured</p> ");
    }
    else
    {
      String visitorDB = "<p class=MsoNormal><span style='font-size:11.0pt;mso-bidi-font-size:10.0pt'>Visitor DB Name : " + lc.getVisitorDBName() + "<br>";
      String visitorServerName = "Visitor DB Server Name : " + lc.getVisitorDBServerName() + "<br>";
      String visitorUrl = "Visitor JDBC Url : " + lc.getVisitorJDBCUrl() + "<br>";
      String visitorDriver = "Visitor JDBC Driver Name : " + lc.getVisitorJDBCDriverName() + "<br>";


      out.write(visitorDB);
      out.write(visitorServerName);
      out.write(visitorUrl);
      out.write(visitorDriver);

    }

    out.write("</html>");
  }
}
