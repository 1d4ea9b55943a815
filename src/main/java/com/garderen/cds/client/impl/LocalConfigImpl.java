/*
 * Resolves configuration variables for the config id of the current request, reading them from a
 * config space loaded from a cache file and caching every answer. One shared instance keeps a
 * static map from config id to a ConfigContents. Each entry holds that id's config space, the ids
 * derived from its paths and two lookup caches. Most methods first look up the entry for the id in
 * the page context and throw IllegalStateException when there is none. An entry is set up in one
 * of two ways: getInstance followed by init(cacheFile, jspId), or init(ServletConfig) alone, which
 * also stores the id in the page context. Lookups flow from getConfigVar, which may remap system
 * and template database keys, through getApeConfigName, which expands one $...$ placeholder, to
 * getVarOrNull_UpdateMap_LogErrors, which reads the config space and stores the result.
 */
package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CDSException;
import com.garderen.cds.client.beans.Cache;
import com.garderen.common.client.cfgdata.CfgFactory;
import com.garderen.common.client.cfgdata.ConfigException;
import com.garderen.common.client.cfgdata.ConfigResult;
import com.garderen.common.client.cfgdata.IConfigSpace;
import com.garderen.common.client.cfgdata.VgnConfigLocal;
import com.garderen.common.client.util.Foo;
import com.garderen.common.client.util.ILogHelper;
import com.garderen.common.client.util.Log;
import com.garderen.common.client.util.VignettePageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;

/**
 * A Singleton on server side that reads the ConfigSpace for the application
 *
 */
public class LocalConfigImpl implements ILogHelper, CfgVarConstants {
    /**
     * Holds the configuration state of one config id
     */
    class ConfigContents {
        public VgnConfigLocal cl;
        /**
         * cl and cs are filled by either init method. Until then cs is null, and any lookup
         * through it ends in the NullPointerException branch of getVarOrNull_UpdateMap_LogErrors.
         */
        public IConfigSpace cs;
        /**
         * Has a leading slash and no trailing slash, e.g. "/cds-1-2-web". The $MYCDS$ placeholder
         * expands to exactly this string.
         */
        public String sCdsId;
        /**
         * Set only as a side effect of expanding $MYOMS$ in getApeConfigName. sMcsId, sTmdId,
         * sHostId and sCtldId are filled the same way by their own placeholders.
         */
        public String sOmsId;
        public String sMcsId;
        public String sTmdId;   // point to Template
        public String sHostId;  // point to Host

        public String sCtldId;

        public String sSysId;
        public String sTempId;
        public String sConId;
        /**
         * Holds the path given to init, with backslashes turned into slashes when it comes from
         * init(ServletConfig). The config space is loaded from this path.
         */
        public String sCacheFile = null;
        public String sJspId;
        /**
         * Set to true only by setCacheFileAndJspId.
         */
        public boolean debug = false;

        // caches some frequently used strings
        public String myOMSClient;   // $MYCDS$/omsclient/
        /**
         * Equals sJspId as set at init. It is the base path for the $MYJSP$ placeholder and for
         * the MYTMD, MYHOST, MYCTLD and MAX_JDBC_CONNECTIONS lookups.
         */
        public String myCDSJspApePg; // $MYJSP$

        public String metafileCache;
        /**
         * null means not read yet; getLogFile fills it on first use.
         */
        public String logFile              = null;
        /**
         * Set by both init methods. isInitialized reports it, and init(cacheFile, jspId) skips
         * setup when it is already true.
         */
        public boolean bInitialized        = false;

        /**
         * 0 means not read yet, so getLogLevel parses LOG_LEVEL again whenever the stored level is
         * 0.
         */
        public int iLogLevel = 0;

        // To support separate logons for template database access
        public boolean templatesUseSeparateLogin = false;
        /**
         * Makes the separate-login decision in getConfigVar run once per entry. After that,
         * changes to the template user variable are not seen.
         */
        public boolean templatesUseSeparateLoginInitialized = false;

        // the maps hold the result of every config lookup
        public Map map = Collections.synchronizedMap(new HashMap());
        public Map interpOnlyMap = Collections.synchronizedMap(new HashMap());
    }    // class ConfigContents

    /**
     * Created lazily by getInstance under the class lock and shared by every config id.
     */
    private static LocalConfigImpl config = null;
    /**
     * Static and shared across all requests, keyed by config id: the page-context id or the
     * normalized jspId from init(ServletConfig). Entries are added and never removed.
     */
    private static Map configMap = Collections.synchronizedMap(new HashMap());

    /**
     * Retrieves the cache file path from Config Manager
     *
     * @return cf file path
     */
    public String getCacheFile() {
        // Every accessor finds its entry the same way: the config id of the current request picks
        // the ConfigContents. No entry means neither createConfig nor init(ServletConfig) has run
        // for that id.
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Stays null for an entry made by createConfig until init stores the path.
        return configContents.sCacheFile;
    }

    /**
     * Retrieves the CDS configuration ID
     *
     * @return cds config id
     */
    public String getCdsId() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Returns the same field as getMyCDS.
        return configContents.sCdsId;
    }

    /**
     * Checks if the configuration initialized
     *
     * @return boolean flag
     */
    public boolean isInitialized() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // An id with no entry throws instead of returning false, so this only tells apart
        // registered entries that are initialized from those that are not.
        return configContents.bInitialized;
    }

    /**
     * Retrieves a configuration variable, remapping SYSTEM_DB_* and TEMPLATE_SYSTEM_DB_*
     * keys depending on whether templates use a separate login
     *
     * @return config var
     */
    private String getConfigVar(String key, boolean interpOnly) {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Interpolation-only results and full results are cached separately, so the same key can
        // hold null in one map and a value in the other.
        Map curMap = (interpOnly)? configContents.interpOnlyMap
                                : configContents.map;
        // A hit returns the stored value even when it is null. On a miss, && binds tighter than
        // ||, so the key is remapped only when interpOnly is set and the key contains SYSTEM_DB_
        // or /cms/bob/TEXTSIZE. Every other key is expanded and fetched with the caller's own
        // flag.
        if (curMap.containsKey(key)) {
            return ((String)curMap.get(key));
        } else {

            // handle the calls for TEMPLATE_SYSTEM_DB_* variables
            if (key.indexOf("SYSTEM_DB_") == -1 && key.indexOf("/cms/bob/TEXTSIZE") == -1
                    || !interpOnly) {
                // not a SYSTEM_DB_* or TEXTSIZE variable, or no interp value wanted, so just get the
                // variable we want
                return getVarOrNull_UpdateMap_LogErrors(getApeConfigName(key), interpOnly);
            } else {
                // We know key is either a SYSTEM_DB_* or TEXTSIZE variable to get the TEMPLATE_ value
                // Go look for the /cms/bob/TEMPLATE_SYSTEM_DB_USERNAME which if returned
                // will tell us we should use it, otherwise not, note can't use this for TEXTSIZE
                // but it only comes into play if we are using a separate TEMPLATE_SYSTEM_DB_USERNAME
                if (!configContents.templatesUseSeparateLoginInitialized) {
                    // Read straight from the config space without going through either cache. A
                    // null or empty value means templates share the system login. Example:
                    // "dbuser" gives true, and "" gives false.
                    String tpltDbUser = getVarOrNull("/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME");
                    configContents.templatesUseSeparateLogin = !(tpltDbUser == null || tpltDbUser.length() == 0);
                    configContents.templatesUseSeparateLoginInitialized = true;
                }
                // Example with a separate login: "/cms/bob/SYSTEM_DB_USERNAME" becomes
                // "/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME". Keys not listed are fetched unchanged.
                // In both branches the final lookup runs with interpOnly false, so the full value
                // is returned and stored in map, not interpOnlyMap, under the resolved name.
                if (configContents.templatesUseSeparateLogin) {
                    // we use the TEMPLATE_ variables, so don't remap, unless we're getting one that's not TMPL
                    if (key.indexOf("TEMPLATE_SYSTEM_DB_") == -1) {
                        if (key.equals("/cms/bob/SYSTEM_DB_USERNAME")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_PASSWORD")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_PASSWORD_ENCRYPTED")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD_ENCRYPTED";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_SERVER")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_SERVER";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_DATABASE")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_DATABASE";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_RWDBLIB")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_RWDBLIB";
                        } else if (key.equals("/cms/bob/TEXTSIZE")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_TEXTSIZE";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_SID")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_SID";
                        } else if (key.equals("$MYCDS$/ape/pg/asp/SYSTEM_DB_CONNECTION_STRING")) {
                            key = "$MYCDS$/ape/pg/asp/TEMPLATE_SYSTEM_DB_CONNECTION_STRING";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_CONNECTION_CLASS")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_CLASS";
                        } else if (key.equals("/cms/bob/SYSTEM_DB_CONNECTION_URL")) {
                            key = "/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_URL";
                        }
                    }
                } else {
                    // we don't use a separate TMPL_ var system db login, so but remap if we're receiving
                    // a TEMPLATE_ var
                    if (key.indexOf("TEMPLATE_SYSTEM_DB_") != -1) {
                         // Reverse mapping for a shared login: a TEMPLATE_ key is sent to its
                         // plain system key. For example, "/cms/bob/TEMPLATE_SYSTEM_DB_TEXTSIZE"
                         // becomes "/cms/bob/TEXTSIZE", not a SYSTEM_DB_ name.
                         if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME")) {
                             key = "/cms/bob/SYSTEM_DB_USERNAME";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD")) {
                             key = "/cms/bob/SYSTEM_DB_PASSWORD";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD_ENCRYPTED")) {
                             key = "/cms/bob/SYSTEM_DB_PASSWORD_ENCRYPTED";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_SERVER")) {
                             key = "/cms/bob/SYSTEM_DB_SERVER";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_DATABASE")) {
                             key = "/cms/bob/SYSTEM_DB_DATABASE";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_RWDBLIB")) {
                             key = "/cms/bob/SYSTEM_DB_RWDBLIB";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_TEXTSIZE")) {
                             key = "/cms/bob/TEXTSIZE";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_SID")) {
                             key = "/cms/bob/SYSTEM_DB_SID";
                         } else if (key.equals("$MYCDS$/ape/pg/asp/TEMPLATE_SYSTEM_DB_CONNECTION_STRING")) {
                             key = "$MYCDS$/ape/pg/asp/SYSTEM_DB_CONNECTION_STRING";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_CLASS")) {
                             key = "/cms/bob/SYSTEM_DB_CONNECTION_CLASS";
                         } else if (key.equals("/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_URL")) {
                             key = "/cms/bob/SYSTEM_DB_CONNECTION_URL";
                         }
                    }
                }
                // call version of func that won't recurse
                return getVarOrNull_UpdateMap_LogErrors(getApeConfigName(key), false);
           }
        }
    }

    /**
     * Retrieves the configuration variable from ape config space
     * Side effect: updates curMap  with missing variable name and null
     *
     */
    private String getVarOrNull_UpdateMap_LogErrors(String key, boolean interpOnly) {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        Map curMap = (interpOnly)? configContents.interpOnlyMap
                                : configContents.map;
        ConfigResult cv = null;
        try {
            // key has already been expanded by getApeConfigName, so the cache entry below is
            // stored under the expanded name and not the caller's original key.
            cv = configContents.cs.getConfigVariable(key);
            String val = null;
            // In interp-only mode, a variable that exists but is not marked as an interpolation
            // variable yields null, and that null is cached like a real miss.
            if (interpOnly) {
                val = (cv.isInterpVar())? cv.getValue() : null;
            } else {
                val = cv.getValue();
            }
            curMap.put(key, val);
            return val;
        } catch (ConfigException e) {
            // The fallback stores the debug level as a string so getLogLevel can still parse a
            // number when the config cannot be read.
            if (key.equals("LOG_LEVEL")) {
                // cds.cfg missing or corrupted: fall back to log level 4
                String logLevel = Integer.toString(Log.DEBUG_LEVEL);
                curMap.put(key, logLevel);
                Log.debug("LocalConfigImpl.getConfigVar( " + key + "," + interpOnly + " ) : " +
                           "check for corrupted or missing cds.cfg file");
                return logLevel;
            } else {
                Log.debug("LocalConfigImpl.getConfigVar( " + key + "," + interpOnly + " ) : "
                            + e + " : " + e.getMessage());
                // Caching null means a failed lookup is not retried later. containsKey in
                // getConfigVar then returns null straight away.
                curMap.put(key, null);
                return null;
            }
        } catch (NullPointerException e) {
            // Reached when cs is still null or when getConfigVariable returns null. It gives the
            // same results as the ConfigException branch.
            if (key.equals("LOG_LEVEL")) {
                // cds.cfg missing or corrupted: fall back to log level 4
                String logLevel = Integer.toString(Log.DEBUG_LEVEL);
                curMap.put(key, logLevel);
                Log.debug("LocalConfigImpl.getConfigVar( " + key + "," + interpOnly + " ) : " +
                           "check for corrupted or missing cds.cfg file");
                return logLevel;
            } else {
                Log.debug("LocalConfigImpl.getConfigVar( " + key + "," + interpOnly + " ) : "
                            + e);
                curMap.put(key, null);
                return null;
            }
        }
    }

    /**
     * Retrieves the configuration variable from ape config space, null if it cannot be looked up
     */
    private String getVarOrNull(String key) {
        try {
            String configID = VignettePageContext.getJspCfgId();
            ConfigContents configContents = (ConfigContents)configMap.get(configID);
            if (configContents == null) {
                throw new IllegalStateException("ConfigContents object is not initialized");
            }
            // Only a ConfigException is turned into null. The IllegalStateException above and any
            // other failure reach the caller, and nothing is cached.
            return configContents.cs.getConfigVariable(key).getValue();
        } catch (ConfigException e) {
            return null;
        }
    }

    /**
     * Calls createConfig on every call, not only the first, so the entry for the current request's
     * id exists after it returns. An id not seen before gets an empty, uninitialized entry.
     */
    public static synchronized LocalConfigImpl getInstance() {
        if (config == null) {
            config = new LocalConfigImpl();
        }

        // make sure the current config id has its ConfigContents
        config.createConfig();

        return config;
    }

    /**
     * Registers a blank entry for the current id. init(cacheFile, jspId) depends on this, because
     * it throws when no entry exists.
     */
    public synchronized void createConfig() {
        ConfigContents configContents = null;
        String configID = VignettePageContext.getJspCfgId();
        if (configID == null) {
            // no config id set in the page context
            return;
        }

        // An existing entry is kept, so a repeated call never resets an entry that has already
        // been initialized.
        if (configMap.get(configID) == null) {
            // need to instantiate a new ConfigContents object
            configContents = new ConfigContents();
            configMap.put(configID, configContents);
        }
    }

    public String getMyCDS() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Returns the same field as getCdsId: the id with its leading slash, e.g. "/cds-1-2-web".
        return configContents.sCdsId;
    }

    public synchronized void init(String cacheFile, String jspId) throws CDSException {
        String configID = VignettePageContext.getJspCfgId();
        // The entry must already exist through getInstance or createConfig. Setup runs once, and
        // later calls only set the flag again.
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        if (configContents.bInitialized == false) {
            // need these variable before calling getConfigVar
            configContents.sCacheFile = cacheFile;
            configContents.sJspId = jspId;
            // now verify we have good values

            File fp_cacheFile = new File(cacheFile);
            // This check runs after sCacheFile and sJspId are assigned. A missing file therefore
            // leaves both fields set but bInitialized false, and a later call runs setup again.
            if (!fp_cacheFile.exists()) {
                throw new CDSException("Cannot open cache file: " + cacheFile);
            }

            int beginIdx, endIdxOfConfigId;
            // Example: jspId "/cds-1-2-web/ape/pg/jsp/a.jsp" gives the substring "cds-1-2-web",
            // and then "/cds-1-2-web". jspId must contain "cds-" followed later by "/", or
            // substring throws.
            beginIdx = configContents.sJspId.indexOf("cds-", 0);
            endIdxOfConfigId = configContents.sJspId.indexOf("/", beginIdx);
            configContents.sCdsId = configContents.sJspId.substring(beginIdx, endIdxOfConfigId);
            configContents.sCdsId = "/" + configContents.sCdsId;

            configContents.myCDSJspApePg = configContents.sJspId;
            configContents.myOMSClient = configContents.sCdsId + "/omsclient" + "/";

            configContents.cl = VgnConfigLocal.getVgnConfig();
            // cs must exist before the getConfigVar call below, or that lookup falls into the null
            // branch and caches null.
            configContents.cs = CfgFactory.getConfigSpace(configContents.cl, configContents.sCacheFile );

            // $MYJSP$ expands to myCDSJspApePg, so the lookup is for e.g.
            // "/cds-1-2-web/ape/pg/jsp/a.jsp/METAFILE_CACHE".
            configContents.metafileCache = getConfigVar("$MYJSP$/METAFILE_CACHE", false);

            // Since setup until here didn't have a good logger
            // set help class, static for all Log class instances
            Log.setHelper(this);
            // getLogSize parses MAX_LOG_SIZE. A missing or non-numeric value throws
            // NumberFormatException out of init before bInitialized is set.
            long maxSize = getLogSize();
            Log.setMaxLogSize(maxSize);
        }
        // Set on every call that gets this far, including calls that skipped setup.
        configContents.bInitialized = true;
    }

    public synchronized void init(ServletConfig config) throws CDSException {
        // Each value is looked for first as a context init parameter, then as a context attribute.
        // A missing cache file stops here with CDSException.
        String cacheFile = config.getServletContext().getInitParameter("Vgn_CacheFile");
        if (cacheFile == null) {
            cacheFile = (String)config.getServletContext().getAttribute("Vgn_CacheFile");
        }
        if (cacheFile == null) {
            throw new CDSException("Vgn_CacheFile: variable not found in config");
        }

        String jspId = config.getServletContext().getInitParameter("Vgn_ConfigId");
        if (jspId == null) {
            jspId = (String)config.getServletContext().getAttribute("Vgn_ConfigId");
        }
        if (jspId == null) {
            // lets peek in the context root of the application
            // using a hard coded value of Vgn_ConfigId
            String path = config.getServletContext().getRealPath("/");
            // Example: a real path of "/srv/app/" gives "/srv/app/Vgn_ConfigId". Without a
            // trailing slash, one is added.
            if (path.endsWith("/")) {
                path += "Vgn_ConfigId";
            } else {
                path += "/Vgn_ConfigId";
            }
            BufferedReader br=null;
            try {
                br = new BufferedReader(new FileReader(new File(path)));
                // Only the first line is used. An empty file gives null, which the check below
                // turns into CDSException.
                jspId = br.readLine();
            } catch (IOException e) {
                // Only the message of the IOException is kept, e.g. when the file is missing.
                throw new CDSException(e.getMessage());
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                }
            }
        }
        if (jspId == null) {
            throw new CDSException("Vgn_ConfigId: variable not found in config");
        }

        // make \ into /
        jspId = jspId.replace('\\', '/');
        // Normalizing first lets the slash search below also work on paths written with
        // backslashes, e.g. "C:\app\cds-1-2-web\c.dat" becomes "C:/app/cds-1-2-web/c.dat".
        cacheFile = cacheFile.replace('\\', '/');

        // the cds id is the parent directory of the cache file
        // format /cds-%d-%d-%s where the %d-%d is the id and the %s is the display name
        int lastSlash = cacheFile.lastIndexOf('/');
        // Example: "/opt/app/cds-1-2-web/cache.dat" gives lastSlash before "cache.dat" and
        // secondToLastSlash before "cds-1-2-web", so cdsId is "/cds-1-2-web" with its leading
        // slash. The path needs at least two slashes, or substring throws.
        int secondToLastSlash = cacheFile.lastIndexOf('/', lastSlash-1);
        String cdsId = cacheFile.substring(secondToLastSlash,lastSlash);

        // Example: "get_data.jsp" with cdsId "/cds-1-2-web" becomes
        // "/cds-1-2-web/ape/pg/jsp/get_data.jsp". This full path becomes the map key.
        if (jspId.indexOf("/ape/pg/jsp/") == -1) {
            // jspId is a bare JSP name like "get_data.jsp", so prefix it with the cds id
            jspId = cdsId + "/ape/pg/jsp/" + jspId;
        }

        // Every later accessor in this request looks up its entry through this id, so it must be
        // set before the getConfigVar call below.
        VignettePageContext.setJspCfgId(jspId);
        VignettePageContext.setCdsCacheFile(cacheFile);

        // An entry that already exists for this jspId is used as it is. Its config space is not
        // reloaded and the cache file path is not updated.
        ConfigContents configContents = (ConfigContents)configMap.get(jspId);
        if (configContents == null) {
            // need to instantiate a new ConfigContents object
            configContents = new ConfigContents();
            if (configContents == null) {
                throw new IllegalStateException("init() ConfigContents object is not initialized");
            }

            // Unlike init(cacheFile, jspId), this path does not check that the cache file exists
            // before loading the config space from it.
            configContents.sCacheFile = cacheFile;
            configContents.sJspId = jspId;
            configContents.sCdsId = cdsId;
            configContents.myCDSJspApePg = configContents.sJspId;
            configContents.myOMSClient = configContents.sCdsId + "/omsclient" + "/";

            configContents.cl = VgnConfigLocal.getVgnConfig();
            configContents.cs = CfgFactory.getConfigSpace(configContents.cl, configContents.sCacheFile );

            // The entry must be in the map before getConfigVar runs, because that call finds it
            // through the page-context id set above.
            configMap.put(jspId, configContents);

            // The flag is set before the lookups. If getLogSize throws, the entry stays registered
            // and marked initialized, and later calls for this jspId skip setup.
            configContents.bInitialized = true;
            configContents.metafileCache = getConfigVar("$MYJSP$/METAFILE_CACHE", false);

            // Since setup until here didn't have a good logger
            // set help class, static for all Log class instances
            Log.setHelper(this);
            long maxSize = getLogSize();
            Log.setMaxLogSize(maxSize);
        }
    }

    private String getApeConfigName(String key) {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }

        // Only the first placeholder found is replaced, once, in this priority order: $MYCDS$,
        // $MYOMS$, $MYTMD$, $MYHOST$, $MYCTLD$, $MYJSP$, $MYMCS$. Keys with no '$' are returned
        // unchanged. Example: "$MYCDS$/ape/pg/CONTENT_DB_USERNAME" with sCdsId "/cds-1-2-web"
        // becomes "/cds-1-2-web/ape/pg/CONTENT_DB_USERNAME".
        int idx = 0;
        StringBuffer val = new StringBuffer(key);
        String str = "";
        if (key.indexOf('$') != -1) {
            // likely we are getting a ape:'var' kinda string
            if ((idx = key.indexOf("$MYCDS$")) != -1) {
                str = "$MYCDS$";
                val.replace(idx, idx + str.length(), configContents.sCdsId);
            } else if ((idx = key.indexOf("$MYOMS$")) != -1) {
                str = "$MYOMS$";
                // Resolving $MYOMS$ needs a nested lookup, e.g. "/cds-1-2-web/omsclient/MYOMS".
                // Through getConfigVar its result is cached, so repeat expansions read the cache.
                configContents.sOmsId = getConfigVar(configContents.myOMSClient + "MYOMS", false);
                val.replace(idx, idx + str.length(), configContents.sOmsId);
            } else if ((idx = key.indexOf("$MYTMD$")) != -1) {
                str = "$MYTMD$";
                // $MYTMD$, $MYHOST$ and $MYCTLD$ are read from variables under the JSP path, e.g.
                // "/cds-1-2-web/ape/pg/jsp/a.jsp/MYTMD".
                configContents.sTmdId = getConfigVar(configContents.myCDSJspApePg + "/" + "MYTMD", false);
                val.replace(idx, idx + str.length(), configContents.sTmdId);
            } else if ((idx = key.indexOf("$MYHOST$")) != -1) {
                str = "$MYHOST$";
                configContents.sHostId = getConfigVar(configContents.myCDSJspApePg + "/" + "MYHOST", false);
                val.replace(idx, idx + str.length(), configContents.sHostId);
            } else if ((idx = key.indexOf("$MYCTLD$")) != -1) {
                str = "$MYCTLD$";
                configContents.sCtldId = getConfigVar(configContents.myCDSJspApePg + "/" + "MYCTLD", false);
                val.replace(idx, idx + str.length(), configContents.sCtldId);
            } else if ((idx = key.indexOf("$MYJSP$")) != -1) {
                str = "$MYJSP$";
                // $MYJSP$ needs no lookup and expands straight to the stored JSP path.
                val.replace(idx, idx + str.length(), configContents.myCDSJspApePg);
            } else if ((idx = key.indexOf("$MYMCS$")) != -1) {
                str = "$MYMCS$";
                // $MYMCS$ is read from under the cds id, e.g. "/cds-1-2-web/MYMCS".
                configContents.sMcsId = getConfigVar(configContents.sCdsId + "/" + "MYMCS", false);
                val.replace(idx, idx + str.length(), configContents.sMcsId);
            }
        }

        return val.toString();
    }

    public String getMetafileCache() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        return configContents.metafileCache;
    }

    public String getSysDBPassword(boolean internal) {
        // internal is inverted into interpOnly. internal=false asks for interpolation values,
        // which takes the remapping path in getConfigVar and can return the TEMPLATE_ password.
        // internal=true reads the plain system key.
        String pass = getConfigVar("/cms/bob/SYSTEM_DB_PASSWORD", !internal);
        String encrypted = getConfigVar("/cms/bob/SYSTEM_DB_PASSWORD_ENCRYPTED", !internal);
        // The flag must be exactly "yes", case-sensitive, for the stored value to go through
        // Foo.baz. Any other value, or none, returns it unchanged.
        if (encrypted != null && encrypted.compareTo("yes")==0) {
            pass = Foo.baz(pass);
            return pass;
        } else {
            return pass;
        }
    }

    public String getSysDBName(boolean internal) {
        // Same inversion as getSysDBPassword. With internal=false and a separate template login,
        // this returns the TEMPLATE_SYSTEM_DB_DATABASE value.
        return getConfigVar("/cms/bob/SYSTEM_DB_DATABASE", !internal);
    }

    public String getSysDBServerName(boolean internal) {
        return getConfigVar("/cms/bob/SYSTEM_DB_SERVER", !internal);
    }

    public String getSystemJDBCDriverName(boolean internal) {
        return getConfigVar("/cms/bob/SYSTEM_DB_CONNECTION_CLASS", !internal);
    }

    public String getSystemJDBCUrl(boolean internal) {
        return getConfigVar("/cms/bob/SYSTEM_DB_CONNECTION_URL", !internal);
    }

    public String getSysDBUserName(boolean internal) {
        return getConfigVar("/cms/bob/SYSTEM_DB_USERNAME", !internal);
    }

    // template db

    public String getTemplateDBUserName() {
        // interpOnly is false, so no remapping happens and the template key is read as it is. The
        // result may be null when no separate template login is configured.
        return getConfigVar("/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME", false);
    }

    public String getTemplateDBPassword() {
        String pass = getConfigVar("/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD", false);
        String encrypted = getConfigVar("/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD_ENCRYPTED", false);
        // The flag check has the same exact "yes" rule as getSysDBPassword.
        if (encrypted != null && encrypted.compareTo("yes")==0) {
            pass =  Foo.baz(pass);
            return pass;
        } else {
            return pass;
        }
    }

    public String getTemplateDBName() {
        return getConfigVar("/cms/bob/TEMPLATE_SYSTEM_DB_DATABASE", false);
    }

    public String getTemplateDBServerName() {
        return getConfigVar("/cms/bob/TEMPLATE_SYSTEM_DB_SERVER", false);
    }

    // content

    public String getContentDBUserName() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // $MYCDS$ expands to sCdsId, so content variables live under the cds id, e.g.
        // "/cds-1-2-web/ape/pg/CONTENT_DB_USERNAME".
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_USERNAME", false);
    }

    public String getContentDBPassword() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // The password and its flag are fetched separately, and each is cached under its own
        // expanded name.
        String pass = getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_PASSWORD", false);
        String encrypted = getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_PASSWORD_ENCRYPTED", false);
        if (encrypted != null && encrypted.compareTo("yes")==0) {
            pass = Foo.baz(pass);
            return pass;
        } else {
            return pass;
        }
    }

    public String getContentJDBCDriverName() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_CONNECTION_CLASS", false);
    }

    public String getContentJDBCUrl() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_CONNECTION_URL", false);
    }

    public String getContentDBName() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_DATABASE", false);
    }

    public String getContentDBServerName() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_SERVER", false);
    }

    // visitor db

    public String getVisitorDBUserName() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // $MYOMS$ first resolves MYOMS under the omsclient path, then the visitor variable under
        // that value.
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_USERNAME", false);
    }

    public String getVisitorDBPassword() {
        // A null MYOMS result makes expansion fail inside getApeConfigName, so this password
        // depends on MYOMS being configured.
        String pass = getConfigVar("$MYOMS$/omd/VISITOR_DB_PASSWORD", false);
        String encrypted = getConfigVar("$MYOMS$/omd/VISITOR_DB_PASSWORD_ENCRYPTED", false);
        if (encrypted != null && encrypted.compareTo("yes")==0) {
            pass = Foo.baz(pass);
            return pass;
        } else {
            return pass;
        }
    }

    public String getVisitorDBName() {
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_DATABASE", false);
    }

    public String getVisitorDBServerName() {
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_SERVER", false);
    }

    public String getVisitorJDBCUrl() {
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_CONNECTION_URL", false);
    }

    public String getVisitorJDBCDriverName() {
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_CONNECTION_CLASS", false);
    }

    public String getConfigValue(String key) {
        // Full value regardless of how the variable is marked. A '$' placeholder in key is
        // expanded first.
        return getConfigVar(key, false);
    }

    public String getConfigValueInterpOnly(String key) {
        // Returns only values marked as interpolation variables, except that SYSTEM_DB_ and
        // TEXTSIZE keys are remapped and then returned in full.
        return getConfigVar(key, true);
    }

    // dbType

    public String getContentDbType() {
        return getConfigVar("$MYCDS$/ape/pg/CONTENT_DB_TYPE", false);
    }

    public String getSystemDbType() {
        // interpOnly is false, so this key is never remapped to a TEMPLATE_ form.
        return getConfigVar("/cms/bob/SYSTEM_DB_TYPE", false);
    }

    public String getVisitorDbType() {
        return getConfigVar("$MYOMS$/omd/VISITOR_DB_TYPE", false);
    }

    public String getAPEId() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Returns the JSP path set by init or setCacheFileAndJspId, e.g.
        // "/cds-1-2-web/ape/pg/jsp/a.jsp".
        return configContents.sJspId;
    }

    public String getLogFile() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // A null result is not kept in logFile, so each call repeats the lookup. The repeat is
        // served from the getConfigVar cache.
        if (configContents.logFile == null) {
            configContents.logFile = getConfigVar("$MYJSP$/LOG_FILE", false);
        }
        return configContents.logFile;
    }

    public void setCacheFileAndJspId(String cacheFile, String jspId) {
    // sets the cache file and jspId directly and marks the config as debug
    // example <root>/cds-<id>/cfgdata/cds.idx and
    // jspId = /cds-<id>/ape/pg/jsp/put_data.jsp

        if (cacheFile == null || jspId == null) {
            // A null argument leaves the entry unchanged, with no exception.
            return;
        }

        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }

        // Only these fields and the debug flag change. cs, sCdsId and myCDSJspApePg keep their
        // values, so lookups still go to the config space that is already loaded.
        configContents.sCacheFile = cacheFile;
        configContents.sJspId = jspId;
        configContents.debug = true;
    }

    public int getLogLevel() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // When the level is read as 0 it is fetched again on every call. A null or non-numeric
        // LOG_LEVEL throws NumberFormatException. When the config space cannot be read, the
        // fallback from getVarOrNull_UpdateMap_LogErrors supplies a parsable level.
        if (configContents.iLogLevel == 0) {
            // cache variable
            String debugLevel = getConfigValue("LOG_LEVEL");
            configContents.iLogLevel = Integer.parseInt(debugLevel);
        }
        return configContents.iLogLevel;
    }

    public long getLogSize() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Not cached in the entry, so it is parsed again on every call. A null or non-numeric
        // MAX_LOG_SIZE throws NumberFormatException.
        String maxSize = getConfigValue("MAX_LOG_SIZE");
        return Long.parseLong(maxSize);
    }

    public String getProtocol() {
        return getConfigVar("$MYCDS$/ape/pg/jsp/PROTOCOL", false);
    }

    public int getMaxDBConnections() {
        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }
        // Looks up e.g. "/cds-1-2-web/ape/pg/jsp/a.jsp/MAX_JDBC_CONNECTIONS". A non-numeric value
        // throws NumberFormatException.
        String sConn = getConfigVar(configContents.myCDSJspApePg + "/" + "MAX_JDBC_CONNECTIONS", false);
        if (sConn != null) {
            return Integer.parseInt(sConn);
        } else {
            // -1 means the variable is not set.
            return -1;
        }
    }

    /**
     * Extract all CMs from cfg'd /<configID>/CMDS readonly config values. If any exception occurs,
     * a CDSException exception will be thrown.
     *
     * Tokens of the returned Enumeration are the CMDS values with braces removed and
     * spaces replaced by ':'.
     */
    public Enumeration getCacheManagers( int strategy,
                        Hashtable constraints) throws CDSException {
        // Only top-level nodes whose name contains "/cds" are considered. Cache.ANY needs one
        // matching constraint, Cache.ALL needs all of them, and any other strategy with non-empty
        // constraints matches nothing.
        Vector result = new Vector();

        String configID = VignettePageContext.getJspCfgId();
        ConfigContents configContents = (ConfigContents)configMap.get(configID);
        if (configContents == null) {
            throw new IllegalStateException("ConfigContents object is not initialized");
        }

        try {
            // Only the direct children of the root are scanned. Each name is used as a path prefix
            // below, e.g. "/cds-1-2-web/CMDS".
            Vector childNodes = configContents.cs.getChildNodes("/");
            for (int ii = 0; ii < childNodes.size(); ii++) {
                String nodeName = (String)childNodes.get(ii);
                // A plain substring test, so "/cds" anywhere in the name qualifies the node.
                if (nodeName.indexOf("/cds") == -1) continue;
                // Fetched before the constraint check, so CMDS is read and cached even for nodes
                // that do not match.
                String cmds = getConfigVar(nodeName + "/CMDS", false);
                boolean matchFlag = false;
                if (constraints == null || constraints.isEmpty()) {
                 matchFlag = true;
                } else if (strategy == Cache.ANY) {
                 // node matches if any constraint matches
                 Enumeration e = constraints.keys();
                 while ( e.hasMoreElements() ) {
                   String key = (String)e.nextElement();
                   if (key == null)
                      throw new CDSException(
                "getCacheManagers(int strategy, Hashtable constraints): found 'null' as key in constraints.");
                   String value = (String)constraints.get(key);
                   String cvalue = null;
                   // Keys are trimmed and given a leading slash, so "CONFIG_ID" and " /CONFIG_ID"
                   // are treated the same. An empty key stays "" and is rejected as unsupported.
                   key = key.trim();
                   if (key.length() > 0 && key.charAt(0) != '/')
                      key = "/" + key;
                   // CONFIG_ID is compared with the node name itself, slash included, e.g.
                   // "/cds-1-2-web". CONFIG_TYPE is read from e.g. "/cds-1-2-web/CONFIG_TYPE".
                   if (key.equals("/CONFIG_ID"))
                      cvalue = nodeName;
                   else if ( key.equals("/CONFIG_TYPE"))
                      cvalue = getConfigVar(nodeName + key, false);
                   else
                      throw new CDSException(
                "getCacheManagers(int strategy, Hashtable constraints): " +
                "constraint on '" + key +
                "' is not supported. " +
                "Constraints are limited to 'CONFIG_ID' and/or 'CONFIG_TYPE'.");
                   // The loop stops at the first matching constraint. Keys that come later in
                   // Hashtable order are not checked, so an unsupported key after a match does not
                   // throw.
                   if (cvalue != null && cvalue.equals(value)) {
                      matchFlag = true;
                      break;
                   }
                 }
                } else if (strategy == Cache.ALL) {
                 // node matches only if all constraints match
                 matchFlag = true;
                 Enumeration e = constraints.keys();
                 while ( e.hasMoreElements() ) {
                   String key = (String)e.nextElement();
                   if (key == null)
                      throw new CDSException(
                "getCacheManagers(int strategy, Hashtable constraints): found 'null' as key in constraints.");
                   String value = (String)constraints.get(key);
                   String cvalue = null;
                   key = key.trim();
                   if (key.length() > 0 && key.charAt(0) != '/')
                      key = "/" + key;
                   if (key.equals("/CONFIG_ID"))
                      cvalue = nodeName;
                   else if ( key.equals("/CONFIG_TYPE"))
                      cvalue = getConfigVar(nodeName + key, false);
                   else
                      throw new CDSException(
                "getCacheManagers(int strategy, Hashtable constraints): " +
                "constraint on '" + key +
                "' is not supported. " +
                "Constraints are limited to 'CONFIG_ID' and/or 'CONFIG_TYPE'.");
                   // A missing CONFIG_TYPE value counts as a mismatch. The loop stops at the first
                   // failing constraint, so keys after it are not checked.
                   if (cvalue == null || !cvalue.equals(value)) {
                      matchFlag = false;
                      break;
                   }
                 }
                }
                if (matchFlag) {
                    // Example: CMDS "{host1 8080}" becomes "  host1 8080 ", then "host1 8080"
                    // after trim, then "host1:8080"; each inner space becomes its own ':'. Each
                    // host and port pair is one element, so "{h1 80} {h2 81}" gives "h1:80" and
                    // "h2:81". A matching node without CMDS makes the StringBuffer constructor
                    // throw, which ends the whole call.
                    StringBuffer buffer = new StringBuffer( cmds );
                    for (int jj = 0, size = buffer.length(); jj < size; jj++) {
                        switch ( buffer.charAt(jj) ) {
                        case '{':
                        buffer.setCharAt(jj, ' ');
                        break;
                        case '}':
                        buffer.setCharAt(jj, ' ');
                        break;
                    }
                    }
                    buffer = new StringBuffer( buffer.toString().trim() );
                    for (int jj = 0, size = buffer.length(); jj < size; jj++) {
                        switch ( buffer.charAt(jj) ) {
                        case ' ':
                        buffer.setCharAt(jj, ':');
                        break;
                    }
                    }
                    // With an odd number of tokens the last one stands alone, e.g. "{h1 80} {h2}"
                    // gives "h1:80" and "h2".
                    StringTokenizer st = new StringTokenizer(buffer.toString(), ":");
                    while (st.hasMoreTokens())
                        result.addElement(st.nextToken() + (st.hasMoreTokens() ? ":" + st.nextToken() : ""));
                }
            } // 'for' loop over config ids
        } catch (Exception ex) {
            // Every failure is wrapped again with its message only, including the CDSExceptions
            // thrown above, and the original exception type and cause are lost.
            throw new CDSException(ex.getMessage());
        }
        // The results come from every qualifying node in child-node order. With null or empty
        // constraints, every node that contains "/cds" contributes.
        return result.elements();
    }
}
