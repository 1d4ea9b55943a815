/*
 * Holds string constants: two path fragments, four database type names, and configuration keys for
 * the content, system, system-template and visitor databases. It also holds keys for general and
 * JSP settings and bare id names. Keys are path-like strings, mostly headed by a "$NAME$" token,
 * the same shape CacheImpl passes to getConfigValue for "$MYCDS$/CMDS". Each is a static final
 * String set from a literal, so it is a compile-time constant copied into the classes that use it,
 * and changing a value means recompiling them.
 */
package com.garderen.cds.client.impl;

/**
 * 
 * This interface declares all static configuration variable names.
 * 
 */
public interface CfgVarConstants 
{
	// paths
	public static final String APE_PG = "/ape/pg";
	/**
	 * Ends with '/', unlike APE_PG, so a name can be appended directly: "$MYCDS$" + APE_PG_JSP +
	 * "PROTOCOL" equals JSP_PROTOCOL.
	 */
	public static final String APE_PG_JSP = "/ape/pg/jsp/";
	
	// db types
	public static final String DB_TYPE_MSSQLSERVER = "MSSqlServer";
	/**
	 * Kept with exact case, since String.equals tells "Oracle" from "ORACLE".
	 */
	public static final String DB_TYPE_ORACLE = "Oracle";
	public static final String DB_TYPE_SYBASE = "Sybase";
	public static final String DB_TYPE_DB2 = "DB2";

	// CONTENT ada db vars
	public static final String CONTENT_DB_CONNECTION_CLASS = "$MYCDS$/ape/pg/CONTENT_DB_CONNECTION_CLASS";
	/**
	 * In every group the connection-string key sits under "$MYCDS$/ape/pg/asp/", while the group's
	 * other keys sit elsewhere, so the group prefix can't be used to build it.
	 */
	public static final String CONTENT_DB_CONNECTION_STRING = "$MYCDS$/ape/pg/asp/CONTENT_DB_CONNECTION_STRING";
	/**
	 * The other CONTENT keys equal "$MYCDS$" + APE_PG + "/" + the field name, e.g.
	 * "$MYCDS$/ape/pg/CONTENT_DB_CONNECTION_URL".
	 */
	public static final String CONTENT_DB_CONNECTION_URL = "$MYCDS$/ape/pg/CONTENT_DB_CONNECTION_URL";
	public static final String CONTENT_DB_DATABASE = "$MYCDS$/ape/pg/CONTENT_DB_DATABASE";
	public static final String CONTENT_DB_PASSWORD = "$MYCDS$/ape/pg/CONTENT_DB_PASSWORD";
	public static final String CONTENT_DB_PASSWORD_ENCRYPTED = "$MYCDS$/ape/pg/CONTENT_DB_PASSWORD_ENCRYPTED";
	public static final String CONTENT_DB_RWDBLIB = "$MYCDS$/ape/pg/CONTENT_DB_RWDBLIB";
	public static final String CONTENT_DB_SERVER = "$MYCDS$/ape/pg/CONTENT_DB_SERVER";
	public static final String CONTENT_DB_SID = "$MYCDS$/ape/pg/CONTENT_DB_SID";
	public static final String CONTENT_DB_TYPE = "$MYCDS$/ape/pg/CONTENT_DB_TYPE";
	public static final String CONTENT_DB_USERNAME = "$MYCDS$/ape/pg/CONTENT_DB_USERNAME";
	
	// SYSTEM ada db vars
	public static final String SYSTEM_DB_CONNECTION_CLASS = "/cms/bob/SYSTEM_DB_CONNECTION_CLASS";
	public static final String SYSTEM_DB_CONNECTION_STRING = "$MYCDS$/ape/pg/asp/SYSTEM_DB_CONNECTION_STRING";
	/**
	 * SYSTEM keys other than the connection string start with "/cms/bob/" and carry no "$NAME$"
	 * token.
	 */
	public static final String SYSTEM_DB_CONNECTION_URL = "/cms/bob/SYSTEM_DB_CONNECTION_URL";
	public static final String SYSTEM_DB_DATABASE = "/cms/bob/SYSTEM_DB_DATABASE";
	public static final String SYSTEM_DB_PASSWORD = "/cms/bob/SYSTEM_DB_PASSWORD";
	public static final String SYSTEM_DB_PASSWORD_ENCRYPTED = "/cms/bob/SYSTEM_DB_PASSWORD_ENCRYPTED";
	public static final String SYSTEM_DB_RWDBLIB = "/cms/bob/SYSTEM_DB_RWDBLIB";
	public static final String SYSTEM_DB_SERVER = "/cms/bob/SYSTEM_DB_SERVER";
	public static final String SYSTEM_DB_SID = "/cms/bob/SYSTEM_DB_SID";
	/**
	 * The key ends in "TEXTSIZE" rather than the field name, unlike TEMPLATE_SYSTEM_DB_TEXTSIZE.
	 */
	public static final String SYSTEM_DB_TEXTSIZE = "/cms/bob/TEXTSIZE";
	public static final String SYSTEM_DB_TYPE = "/cms/bob/SYSTEM_DB_TYPE";
	public static final String SYSTEM_DB_USERNAME = "/cms/bob/SYSTEM_DB_USERNAME";

	// SYSTEM TEMPLATE ada db vars
	public static final String TEMPLATE_SYSTEM_DB_CONNECTION_CLASS = "/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_CLASS";
	public static final String TEMPLATE_SYSTEM_DB_CONNECTION_STRING = "$MYCDS$/ape/pg/asp/TEMPLATE_SYSTEM_DB_CONNECTION_STRING";
	public static final String TEMPLATE_SYSTEM_DB_CONNECTION_URL = "/cms/bob/TEMPLATE_SYSTEM_DB_CONNECTION_URL";
	public static final String TEMPLATE_SYSTEM_DB_DATABASE = "/cms/bob/TEMPLATE_SYSTEM_DB_DATABASE";
	public static final String TEMPLATE_SYSTEM_DB_PASSWORD = "/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD";
	public static final String TEMPLATE_SYSTEM_DB_PASSWORD_ENCRYPTED = "/cms/bob/TEMPLATE_SYSTEM_DB_PASSWORD_ENCRYPTED";
	public static final String TEMPLATE_SYSTEM_DB_RWDBLIB = "/cms/bob/TEMPLATE_SYSTEM_DB_RWDBLIB";
	public static final String TEMPLATE_SYSTEM_DB_SERVER = "/cms/bob/TEMPLATE_SYSTEM_DB_SERVER";
	public static final String TEMPLATE_SYSTEM_DB_SID = "/cms/bob/TEMPLATE_SYSTEM_DB_SID";
	/**
	 * The template group has no TYPE key, while the SYSTEM group has SYSTEM_DB_TYPE.
	 */
	public static final String TEMPLATE_SYSTEM_DB_TEXTSIZE = "/cms/bob/TEMPLATE_SYSTEM_DB_TEXTSIZE";
	public static final String TEMPLATE_SYSTEM_DB_USERNAME = "/cms/bob/TEMPLATE_SYSTEM_DB_USERNAME";
	
	// VISITOR ada db vars
	public static final String VISITOR_DB_CONNECTION_CLASS = "$MYOMS$/omd/VISITOR_DB_CONNECTION_CLASS";
	public static final String VISITOR_DB_CONNECTION_STRING = "$MYCDS$/ape/pg/asp/VISITOR_DB_CONNECTION_STRING";
	/**
	 * VISITOR keys other than the connection string sit under "$MYOMS$/omd/", whose token matches
	 * OMS_ID; this group adds a TABLE key and has no SID key.
	 */
	public static final String VISITOR_DB_CONNECTION_URL = "$MYOMS$/omd/VISITOR_DB_CONNECTION_URL";
	public static final String VISITOR_DB_DATABASE = "$MYOMS$/omd/VISITOR_DB_DATABASE";
	public static final String VISITOR_DB_PASSWORD = "$MYOMS$/omd/VISITOR_DB_PASSWORD";
	public static final String VISITOR_DB_PASSWORD_ENCRYPTED = "$MYOMS$/omd/VISITOR_DB_PASSWORD_ENCRYPTED";
	public static final String VISITOR_DB_RWDBLIB = "$MYOMS$/omd/VISITOR_DB_RWDBLIB";
	public static final String VISITOR_DB_SERVER = "$MYOMS$/omd/VISITOR_DB_SERVER";
	public static final String VISITOR_DB_TABLE = "$MYOMS$/omd/VISITOR_DB_TABLE";
	public static final String VISITOR_DB_TYPE = "$MYOMS$/omd/VISITOR_DB_TYPE";
	public static final String VISITOR_DB_USERNAME = "$MYOMS$/omd/VISITOR_DB_USERNAME";

	// cds general vars
	public static final String CONFIG_TYPE = "$MYCDS$/CONFIG_TYPE";

	// cds-specific vars
	public static final String VALIDATE_TEMPLATE_EXTENSIONS = "$MYCDS$/ape/pg/ctld/VALIDATE_TEMPLATE_EXTENSIONS";

	// default oms name
	public static final String OMS_CLIENT = "/omsclient";

	// JSP-specific ids
	public static final String LOG_LEVEL = "LOG_LEVEL";
	/**
	 * Bare names with no token or path, unlike JSP_METAFILE_CACHE, which is a full key for a
	 * setting of similar name.
	 */
	public static final String MAX_LOG_SIZE = "MAX_LOG_SIZE";
	public static final String METAFILE_CACHE = "METAFILE_CACHE";
	public static final String MAX_JDBC_CONNECTIONS = "MAX_JDBC_CONNECTIONS";


	// MYIDs
	public static final String OMS_ID = "MYOMS"; 
	/**
	 * Token names without the '$' delimiters; "$" + CDS_ID + "$" gives the "$MYCDS$" that heads
	 * most keys here.
	 */
	public static final String MCS_ID = "MYMCS"; 
	public static final String TMD_ID = "MYTMD"; 
	public static final String CDS_ID = "MYCDS";
	public static final String HOST_ID = "MYHOST";
	public static final String CTLD_ID = "MYCTLD";
	/**
	 * Keys headed by "$MYJSP$", a token with no matching *_ID constant in this interface.
	 */
	public static final String JSP_LOGFILE = "$MYJSP$/LOG_FILE"; 
	public static final String JSP_METAFILE_CACHE = "$MYJSP$/METAFILE_CACHE"; 
	public static final String JSP_NOTIFICATION_PORT = "$MYJSP$/NOTIFICATION_PORT"; 
	public static final String JSP_NOTIFICATION_HOST = "$MYJSP$/NOTIFICATION_HOST"; 
	public static final String JSP_PROTOCOL = "$MYCDS$/ape/pg/jsp/PROTOCOL"; 
}
