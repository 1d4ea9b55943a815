package com.garderen.cds.client.impl;

/**
 * Names of HTTP header keys that are set in the HTTP request by the plugin.
 */
public class PluginHeader {
	
	/**
	 * Key: X_VGN_BASE_PATH.
	 * Set on the HTTP request by the plugin if the Server for the requested application has
	 * a non-null vgnBasePath property. If the Server object's vgnBasePath property is null,
	 * the plugin sets it to the empty string on the HTTP request.
	 */
	public static final String X_VGN_BASE_PATH = "x-vgn-base-path";
	/**
	 * Key: X_VGN_ORIG_URI.
	 * Set on the HTTP request by the plugin if the Server for the requested application has
	 * a non-null vgnBasePath property. The value is the same as the value of 'request_uri' as 
	 * defined in the vgn_apache plugin module. The value of this key is optionally supplied to VCSS
	 * in a CMS installation that is being used with VCSS.
	 */
	public static final String X_VGN_ORIG_URI = "x-vgn-orig-uri";
	/**
	 * Key: X_VGN_PG_REQUEST_PATH.
	 * Set on the HTTP request by the plugin if the Server for the requested application has
	 * a non-null vgnBasePath property. The value is the same as the value of 'tmp_request_path' as 
	 * defined in the vgn_apache plugin module. The value of this key is optionally supplied to VCSS
	 * in a CMS installation that is being used with VCSS.
	 */
	public static final String X_VGN_PG_REQUEST_PATH = "x-vgn-pg-request-path";
	/**
	 * Key: X_VGN_VISITOR_ID.
	 * Set on the HTTP request by the plugin if the request is cookie tracked and the request
	 * does not come from a bot. The value is the value of the visitor ID held by the
	 * plugin.
	 */
	public static final String X_VGN_VISITOR_ID = "x-vgn-visitor-id";
	/**
	 * Key: X_VGN_SESSION_ID.
	 * Set on the HTTP request by the plugin if the request is cookie tracked and the session cookie
	 * is present. If the session cookie has not yet been created at the time the plugin receives
	 * the request, the plugin passes the value of the session cookie on the HTTP request with
	 * an empty value.
	 */
	public static final String X_VGN_SESSION_ID = "x-vgn-session-id";
	/**
	 * Key: X_VGN_CONTENT_FIELD.
	 * Set on the HTTP request by the plugin if VCSS is being used.
	 */
	public static final String X_VGN_CONTENT_FIELD = "x-vgn-content-field";
	/**
	 * Key: X_VGN_COMPONENT.
	 * Set on the HTTP request by the plugin if VCSS is being used.
	 */
	public static final String X_VGN_COMPONENT = "x-vgn-component";
	/**
	 * Key: X_VGN_CURL_UNESCAPED.
	 * Optionally supplied to VCSS in a CMS installation that is being used with VCSS.
	 */
	public static final String X_VGN_CURL_UNESCAPED = "x-vgn-curl-unescaped";
	/**
	 * Key: X_VGN_CURL_ESCAPED.
	 * Optionally supplied to VCSS in a CMS installation that is being used with VCSS.
	 */
	public static final String X_VGN_CURL_ESCAPED = "x-vgn-curl-escaped";
	
	/**
	 * Key: X_VGN_DOMAIN_PREFIX. Like every key here, the value is the literal lower-case header
	 * name. Renaming the constant is harmless, but changing the string breaks the match with the
	 * header the plugin sets.
	 */
	public static final String X_VGN_DOMAIN_PREFIX = "x-vgn-domain-prefix";

	/**
	 * Key: X_VGN_BROWSER_FEATURES. The value is the literal header name read from the request. Any
	 * parsing of the header value happens in the code that reads it, since this class defines no
	 * format for it.
	 */
	public static final String X_VGN_BROWSER_FEATURES = "x-vgn-browser-features";
	
	/**
	 * Key: X_VGN_URL_TRACKING.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_URL_TRACKING = "x-vgn-url-track";
	/**
	 * Key: X_VGN_PZN_URL_EXCLUDE.
	 * Set on the HTTP request by the plugin if URL tracking property PZN_URL_EXCLUDE is set in the CMS
	 * configuration set or Global CMS config file.
	 */
	public static final String X_VGN_PZN_URL_EXCLUDE = "x-vgn-pzn-url-exclude";
	/**
	 * Key: X_VGN_COOKIE_TRACKING.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_COOKIE_TRACKING = "x-vgn-cookie-track";
	/**
	 * Key: X_VGN_PZN_COOKIE_PATH.
	 * Set on the HTTP request by the plugin if cookie tracking property PZN_COOKIE_PATH is set in the CMS
	 * configuration set or Global CMS config file.
	 */
	public static final String X_VGN_PZN_COOKIE_PATH = "x-vgn-pzn-cookie-path";
	/**
	 * Key: X_VGN_PZN_COOKIE_VARS.
	 * Set on the HTTP request by the plugin if cookie tracking property PZN_COOKIE_VARS is set in the CMS
	 * configuration set or Global CMS config file.
	 */
	public static final String X_VGN_PZN_COOKIE_VARS = "x-vgn-pzn-cookie-vars";
	/**
	 * Key: X_VGN_CACHED.
	 * Set on the HTTP request by the plugin if VCSS is being used and cache control is enabled
	 * for a particular application.
	 */
	public static final String X_VGN_CACHED = "x-vgn-cached";
	
	/**
	 * Key: X_VGN_LOCALE.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_LOCALE = "x-vgn-locale";
	/**
	 * Key: X_VGN_LOCALE_ORIGIN.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_LOCALE_ORIGIN = "x-vgn-locale-origin";
	/**
	 * Key: X_VGN_LOCALE_TERR_DEFAULTED.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_LOCALE_TERR_DEFAULTED = "x-vgn-locale-terr-defaulted";
	/**
	 * Key: X_VGN_LOCALE_ENC_DEFAULTED.
	 * Set on the HTTP request by the plugin.
	 */
	public static final String X_VGN_LOCALE_ENC_DEFAULTED = "x-vgn-locale-enc-defaulted";
	/**
	 * Key: X_VGN_IS_VGN_PATH.
	 * Set on the HTTP request by the plugin if VCSS is being used.
	 */
	public static final String X_VGN_IS_VGN_PATH = "x-vgn-is-vgn-path";
	
	/**
	 * Key: X_VGN_REQUEST_TIMESTAMP. The value is the literal lower-case header name. The servlet
	 * API matches header names without regard to case, but the string must stay equal to the name
	 * the plugin sets, or lookups return null.
	 */
	public static final String X_VGN_REQUEST_TIMESTAMP = "x-vgn-request-timestamp";
}
