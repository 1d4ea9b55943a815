package com.garderen.cds.client.beans;

import com.garderen.cds.client.impl.ContentIdPacker;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VignettePageContext;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * This class is used to access servlet request and response objects.
 */
public class TemplateContext {
    
    /**
     * Represents a TSP template
     */
    public static final int TEMPLATE_TYPE_TSP = 1;

    /**
     * Represents a ASP template
     */
    public static final int TEMPLATE_TYPE_ASP = 2;

    /**
     * Represents a JSP template
     */
    public static final int TEMPLATE_TYPE_JSP = 3;

    private static final String FORWARD_SLASH = "/";
    
    private static final String VGN_CURL_PZN_SSF = "curl_pzn";
    private static final String VGN_COMPONENT_PZN_SSF = "component_pzn";
    private static final String VGN_CURLCOMPONENT_ARG_NAME = "spec";

    private static final String SSF_KEYWORD_DEFAULT = "/ServerSideFunction";   
    /*
     * Default component prefix, used when none is configured.
     */
    private static final String VGN_SSI_COMPONENT_PREFIX = "/component";
    
    private static final String VGN_CONFIG_SERVER_SIDE_FUNC_PREFIX = "$MYCDS$/ape/pg/ctld/SERVER_SIDE_FUNC_PREFIX";
    private static final String VGN_CONFIG_COMPONENT_PREFIX = "$MYCDS$/ape/pg/ctld/COMPONENT_PREFIX";
    
    /**
     * Closes the quoted virtual attribute and the SSI comment opened by the prefixes.
     */
    private static final String SSI_SUFFIX = "\"-->";
    
    private static final String VGN_VISITOR_ID_COOKIE_NAME = "vgnvisitor";
    private static final String VGN_VISITOR_CONTEXT_ID_COOKIE_NAME = "vgncontext";
    
    private static final String VGN_VALIDATE_EXTENSION = "$MYCDS$/ape/pg/ctld/VALIDATE_TEMPLATE_EXTENSIONS";
       
    private static final String VGN_JSP_EXTENSION = "/template/3/EXTENSION";
  
    /**
     * Values of makeCURL2's type argument. CURL_TYPE encodes the content id, and COMPONENT_TYPE
     * always builds an SSI or a direct include.
     */
    private static final int COMPONENT_TYPE = 0;
    private static final int CURL_TYPE = 1;
    
    private static String visitorContextAttribute;

    private HttpServletRequest request;
    private HttpServletResponse response;
    private JspWriter out;

    /**
     * Per-config-id flags and SSI prefixes kept in templateMap; oms_installed decides whether
     * CURLs are wrapped in the curl_pzn function.
     */
    class TemplateContextContents
    {
        public boolean oms_installed = false;
        public boolean config_initialized = false;
        /*
         * Set on first use of makeCURL2 for a config id.
         */
        public String SSF_FOR_CURL_PREFIX;
        public String SSI_FOR_COMPONENT_PREFIX;
        public String SSF_FOR_COMPONENT_PZN_PREFIX;
    }
        
    /*
     * This is only constructed once for speed.
     */
    private Hashtable hashtable_browser_capabilities = null;
        
    /*
     * This is so we don't keep creating the Hashtable because client
     * didn't have any browser capabilities. Otherwise, we would
     * create an empty Hashtable each time this method is called if
     * the client doesn't have any capabilities. Created sets this to
     * true once it has already been called.
     */
    private boolean hashtable_browser_capabilities_set = false;
    
    /*
     * Set by setNotCached(); makes isCached() return false without
     * reading the header.
     */
    private boolean cached_explicitly_set_to_false = false;

    /*
     * id_packer contains code for packing/unpacking
     * the x-vgn-content-field header. Defaults to ContentIdPacker
     * and can be replaced with setContentIdPacker.
     */
    private IContentIdPacker id_packer = new ContentIdPacker();

    /**
     * Request attribute names that carry the component context into a directly included JSP on
     * non-Vignette calls.
     */
    private static final String VGN_CONTENTID = "vgn-contentid";
    private static final String VGN_TEMPLATEPATH = "vgn-templatepath";
    private static final String VGN_ISCOMPONENT = "vgn-iscomponent";
    private static final String VGN_PATH = "vgn-path";

    /*
     * Stores template specific values read from the config.
     */
    private static Map templateMap = Collections.synchronizedMap(new HashMap());

    /*
     * Reads request, response and out from the page context.
     */
    public TemplateContext() throws TemplateContextException {    
        request = VignettePageContext.getRequest();
        response = VignettePageContext.getResponse();
        if(request == null || response == null){
            throw new TemplateContextException("Cannot initialize request and response");
        }
           // out may be null, e.g. when called from a servlet; makeCURL2 fetches it again before
           // including a component.
           out = VignettePageContext.getOut();
    }    
    
    private static TemplateMetaData meta = TemplateMetaData.getInstance();
    private static LocalConfigImpl config = LocalConfigImpl.getInstance();
    
    /*
     * Returns the real server host. If the host header is missing, 
     * an exception is thrown.
     */
    public String getWsHost() throws TemplateContextException{
        // A missing header is an error rather than a null result.
        String host = request.getHeader("x-vgn-cgi-server-name");
        if (host == null) {
            throw new TemplateContextException("x-vgn-cgi-server-name header missing");
        }
        return host;
    }
    
    /*
     * Returns the real server port. If the port header is missing, 
     * an exception is thrown.
     */
    public String getWsPort() throws TemplateContextException{
        String port = request.getHeader("x-vgn-cgi-server-port");
        if (port == null) {
            throw new TemplateContextException("x-vgn-cgi-server-port header missing");
        }
        return port;
    }

    /*
     * Returns true if communications from servlet to web server are secure
     */
    public boolean isWsSecure() throws TemplateContextException{
        String portSecure = request.getHeader("x-vgn-cgi-server-port-secure");
        if (portSecure == null) {
            throw new TemplateContextException("x-vgn-cgi-server-port-secure header missing");
        }
        // Only exactly "1" counts as secure; unlike the other flag headers, "true" is not
        // accepted.
        return portSecure.equals("1");
    }
    
    /*
     * Modify/choose an alternative implementation of packing the content Id.
     * The passed-in object must implement IContentIdPacker.
     * By default, the ContentIdPacker is set.
     */
    public void setContentIdPacker(IContentIdPacker id_packer) {
        // The packer is used for packing content ids in makeCURL and makeComponent and for
        // unpacking request content ids, so replacing it changes both sides.
        this.id_packer = id_packer;
    }
  
    /*
     * Collects highest-level expression bounds. 
     * Returns the index where scanning stopped. 
     */
    private static int findOuterExpressionBounds(
        String s, int length, int index, LinkedList bounds, boolean top)
    {
        // ps holds the index of the open brace of the region being scanned and c the index of the
        // last ':' seen. A region is recorded only if a ':' has been seen by the time its '}' is
        // reached, so "x{a:b}y" yields one bound 1..5, while "{a}" with no colon yields none and
        // is URL-encoded with the rest.
        int ps = -1, c = -1;
        // Bounds before this size were recorded by earlier calls and are never removed here; only
        // bounds added by nested calls below can be dropped.
        int original_bounds_size = bounds.size();
        for (; index < length; index++) {
            char ch = s.charAt(index);  
            if (ch == '{') {
                if (ps == -1) {
                    ps = index;
                }
                else {
                    // A second '{' inside an open region starts a nested scan. It returns the
                    // index of the '}' that ended it, and the loop increment then steps past that
                    // brace.
                    index = findOuterExpressionBounds(s, length, index, bounds, false);
                }
            }
            else if (ch == ':') {
                c = index;
            }
            else if (ch == '}') {
                if (ps != -1) {
                    if (c != -1) {
                        /*
                         * remove any bounds already in the list from current bounds
                         */
                        Bound new_bound = new Bound(ps, index);
                        // Only the outermost region is kept. For "{a{b:c}d:e}" the nested bound
                        // 2..6 is added first and then removed here when the outer bound 0..10
                        // closes.
                        for (int i = original_bounds_size; i < bounds.size();) {
                            Bound bound = (Bound) bounds.get(i);
                            if (bound.start > ps && bound.end < index) {
                                bounds.remove(i);
                            }
                            else {
                                i++;
                            }
                        }
                        bounds.add(new_bound);
                        // A nested scan ends at its first recorded region, while the top level
                        // resets and keeps scanning for further sibling regions.
                        if (!top) {
                            return index;
                        }
                        else {
                            c = -1;
                            ps = -1;
                        }
                    }
                    // A nested region closed without a colon also ends the nested scan, leaving
                    // the enclosing region open.
                    if (c == -1 && !top) {
                        return index;
                    }
                }
                else {
                    if (!top) {
                        return index;
                    }
                }
            }
        }
        // The top-level caller ignores this return value; nested callers resume scanning from it.
        return index;
    }
    
    /*
     * Scans string content id for special area delimeters {xxx}
     */
    private LinkedList findOuterExpressionBounds(String s) {
        // Returns null for a null or empty id and an empty list when no region with a colon is
        // found; makeCURL2 treats both as not personalized.
        LinkedList bounds = null;
        if (s != null) {
            int length = s.length();
            if (length > 0) {
                bounds = new LinkedList();
                // Bounds are appended in the order their regions close at the top level, so the
                // list is ascending and non-overlapping, which encodeContentId relies on.
                findOuterExpressionBounds(s, s.length(), 0, bounds, true);
            }
        }
        return bounds;
    }
    
    private static class Bound {
        public int start;
        public int end;
        
        public Bound(int s, int e) {
            this.start = s;
            this.end = e;
        }
    }
    
    /*
     * Protocol for CURL personalization (escaping and delimiting):
     * Example0:
     *  I'd like to p13n by references/Menu-[vgn_navigation_url]:
     *  <ww_getcontentvalue
     *      pvcontextstr="{References/Menu-[vgn_navigation_url]}"></ww_getcontentvalue>
     *  Escaped CURL as output:
     *  /component/default/ct_whocontent//2/1361748223/xsl/{References%2FMenu-%5Bvgn_navigation_url%5D}/index.Xvignettecachingonly.jsp
     *  but personalized region/area is NOT escaped.
     *          
     * Example1:
     *  I'd like to p13n by 1361771776 and Experts/{City/Yuma}:
     *  <ww_getcontentvalue
     *      pvcontextstr="{References/Menu-1389841087}:1:{Experts/{City/{City/Yuma}}} {References/Menu-[vgn_navigation_url]}"></ww_getcontentvalue>
     *  Escaped CURL as output:
     *  /component/1/ct_whocontent//2/1361748223/xsl/{References%2FMenu-1361771776}:1:{Experts%2F{City%2F{City%2FYuma}}} {References%2FMenu-%5Bvgn_navigation_url%5D}/index.Xvignettecachingonly.jsp
     *  but personalized region/area is NOT escaped.
     */
    private String encodeContentId(String contentId, LinkedList bounds) {
        // Text before, between and after bounds is URL-encoded while each bounded region, braces
        // included, is copied as is; for "a/{b:c}" with bound 2..6 the result is "a%2F{b:c}".
        String encoded;
        if (bounds != null) {
            int cnt = bounds.size();
            if (cnt > 0) {
                encoded = "";
                int index = 0;
                for (int i = 0; i < cnt; i++) {
                    Bound bound = (Bound) bounds.get(i);
                    /*
                     * append delimited string
                     */
                    encoded += URLEncoder.encode(contentId.substring(index, bound.start));            
                    // bound.end is the index of the closing brace, hence the +1 to copy it.
                    encoded += contentId.substring(bound.start, bound.end + 1);
                    index = bound.end + 1;
                }
                /*
                 * append last delimited string
                 */
                encoded += URLEncoder.encode(contentId.substring(index, contentId.length()));
            }
            else {
                // No bounds means no personalized region, so the whole id is encoded.
                encoded = URLEncoder.encode(contentId);
            }
        }
        else {
            encoded = URLEncoder.encode(contentId);
        }
        return encoded;
    }
    
    /*
     * Gets tracking info based on vgnvisitor and vgncontext header values.
     */
    private String createTrackingInfo() {
        // The result is "vgnvisitor=V", "vgncontext=C" or "vgnvisitor=V&vgncontext=C"; only the
        // context id is URL-encoded here.
        String tracking_info = "";
        String visitor_id = getVisitorId();
        if (visitor_id != null) {
            tracking_info = TemplateContext.VGN_VISITOR_ID_COOKIE_NAME + "=" + visitor_id;
        }
        String visitor_context_id = getVisitorContextId();
        if (visitor_context_id != null) {
            if (tracking_info.length() != 0) {
                tracking_info += "&";
            }
            tracking_info += TemplateContext.VGN_VISITOR_CONTEXT_ID_COOKIE_NAME + 
                "=" + URLEncoder.encode(visitor_context_id);
        }
        // Null rather than empty, so makeCURL2 can tell whether any tracking info exists.
        if (tracking_info.length() == 0) {
            tracking_info = null;
        }
        return tracking_info;
    }
    
    /*
     * Find valid extension of template. If incoming extension is null, use the
     * first non-star extension of the valid extensions list.
     *
     * If we are not validating extensions, then allow extension if not null.
     *
     * If a valid extension is found, this is returned. Otherwise, a TemplateContextException
     * is thrown. Result extension returned must not contain * (star) or be null. Also, this method
     * SHOULD not be called with a null extensions list.
     */
    private String getExtension(String input_extension, String valid_extensions, boolean validate_extensions) throws TemplateContextException {
        
        // result records whether the extension is accepted and result_extension holds the value
        // returned. They are decided separately and both are checked at the end.
        boolean result = false;
        String result_extension = null;
        
        if (!validate_extensions) {
            /*
             * Always true in this case, because we are not validating
             * extensions. Either the input_extension is null or it isn't. If it is null,
             * then get an extension for this template type. If it isn't, then
             * just use the extension passed in.
             */
            result = true;
        }
        // A missing extension is always accepted, even when validating. The list is split on
        // whitespace, so "* htm html" gives "htm".
        if (input_extension == null) {
            
            /*
             * Get extension of first non-star element, if one exists.
             */
            result = true;
            // If every token is "*", the whole list stays as the result and is rejected below for
            // containing '*'.
            result_extension = valid_extensions;
            StringTokenizer st = new StringTokenizer(valid_extensions);
            while (st.hasMoreTokens()) {
                String current_token = st.nextToken();
                if (!current_token.equals("*")) {
                    result_extension = current_token;
                    break;
                }
            }
        }
        else {
            // The caller's extension is what gets returned, even when it is accepted only through
            // the htm/html swap below; input "html" with list "htm jsp" returns "html".
            result_extension = input_extension;
            // Without validation a non-null extension is accepted as given, apart from the '*'
            // check below.
            if (validate_extensions) {
                StringTokenizer st = new StringTokenizer(valid_extensions);
                while (st.hasMoreTokens()) {
                   String current_token = st.nextToken();
                   if (current_token.equals("*") || current_token.equals(input_extension)) {
                       result_extension = input_extension;
                       result = true;
                       break;
                   }
                }
                /*
                 * Each content type should list both
                 * htm and html extension variations, but
                 * if they don't, then accept the input extension
                 * when the other variation is listed.
                 */
                if (!result) {
                    String current_token;
                    boolean try_equivalency = false;
                    // Changing input_extension below leaves result_extension alone, so only the
                    // second lookup and the error message use the swapped name.
                    if (input_extension.equals("html")) {
                        /*
                         * If incoming extension is html, but valid extensions
                         * list doesn't have html or don't have a star, then see
                         * if a htm extension exists.
                         */
                        input_extension = "htm";
                        try_equivalency = true;
                    }
                    else {
                        if (input_extension.equals("htm")) {
                            /*
                             * If incoming extension is htm, but valid extensions
                             * list doesn't have htm or don't have a star, then see
                             * if a html extension exists.
                             */
                            input_extension = "html";
                            try_equivalency = true;
                        }
                    }
                    if (try_equivalency) {
                        /*
                         * See if the new extension is in the valid extensions list.
                         */
                        st = new StringTokenizer(valid_extensions);
                        while (st.hasMoreTokens()) {
                            current_token = st.nextToken();
                            if (current_token.equals(input_extension)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!result) {
            throw new TemplateContextException("Could not validate extension. Extension:" + ((input_extension==null)?"Null":input_extension) + " Given list of extensions:" + valid_extensions);
        }
        if (result_extension == null) {
            throw new TemplateContextException("Extension validation failed. Result extension is null.");
        }
        else if (result_extension.indexOf("*") != -1) {
            throw new TemplateContextException("Invalid character * in extension. Extension: " + result_extension);
        }
        return result_extension;
    }
    
    /*
     * Remove beginning and ending forward slash from part of a CURL
     * (i.e. path, component type, etc.)
     */
    private String cleanCURLSegment(String cURLSegment) {
        // Strips at most one slash at each end: "/a/b/" gives "a/b", "//a" gives "/a" and "/"
        // gives the empty string. The argument must not be null.
        String result = cURLSegment;
        int length = result.length();
        if (result.startsWith(TemplateContext.FORWARD_SLASH, 0)) {
            result = result.substring(1, length);
            length--;
        }
        if (result.endsWith(TemplateContext.FORWARD_SLASH)) {
            result = result.substring(0, length-1);
        }
        return result;
    }

    /*
     * Check whether front side controller is in between servlet and web
     * server port.
     */
    boolean isNonVgnCall(){
        // Only a header value of exactly "0" marks a non-Vignette call; a missing header means a
        // normal call through the web server.
        boolean nonVgnCall = false;
        String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
        if(isVgnPath != null){
            if(isVgnPath.equals("0"))
                nonVgnCall = true;
        }
        return nonVgnCall;
    }

    /**
     * Shared builder for the makeCURL, makeCURLPZN, makeComponent and makeComponentPZN methods.
     * Returns a plain CURL, the CURL wrapped in a Server Side Include, or the empty string when a
     * component was included directly.
     */
    private String makeCURL2(
        String templatePath,
        String contentId,
        String queryString,
        String requestedExtension,
        String name,
        String domain,
        boolean noURLTracking,
        boolean noSSI,
        boolean dynamic,
        int type, boolean noCampaignResponse
    ) throws TemplateContextException {
        String configID = VignettePageContext.getJspCfgId();
        // Config-derived values, the SSI prefixes among them, are read once per config id and
        // cached in the static templateMap.
        TemplateContextContents templateContents = (TemplateContextContents)templateMap.get(configID);
        
        if(templateContents == null){
            
            templateContents = new TemplateContextContents();
            String ssf_keyword = config.getConfigValue(VGN_CONFIG_SERVER_SIDE_FUNC_PREFIX);
            if(ssf_keyword == null){
                ssf_keyword = SSF_KEYWORD_DEFAULT;
            }
            // With the default keyword this gives <!--#include
            // virtual="/ServerSideFunction/curl_pzn?spec= and the component variant ends in
            // component_pzn?spec= instead.
            templateContents.SSF_FOR_CURL_PREFIX = "<!--#include virtual=\"";
            templateContents.SSF_FOR_CURL_PREFIX += ssf_keyword;
            templateContents.SSF_FOR_CURL_PREFIX += "/" + VGN_CURL_PZN_SSF;
            templateContents.SSF_FOR_CURL_PREFIX += "?" + VGN_CURLCOMPONENT_ARG_NAME + "=";
            
            templateContents.SSF_FOR_COMPONENT_PZN_PREFIX = "<!--#include virtual=\"";
            templateContents.SSF_FOR_COMPONENT_PZN_PREFIX += ssf_keyword;
            templateContents.SSF_FOR_COMPONENT_PZN_PREFIX += "/" + VGN_COMPONENT_PZN_SSF;
            templateContents.SSF_FOR_COMPONENT_PZN_PREFIX += "?" + VGN_CURLCOMPONENT_ARG_NAME + "=";
            
            String component_keyword = config.getConfigValue(VGN_CONFIG_COMPONENT_PREFIX);
            if(component_keyword == null) component_keyword = VGN_SSI_COMPONENT_PREFIX;
            // With the default prefix this gives <!--#include virtual="/component, to which the
            // CURL, starting with a slash or scheme, is appended.
            templateContents.SSI_FOR_COMPONENT_PREFIX = "<!--#include virtual=\"";
            templateContents.SSI_FOR_COMPONENT_PREFIX += component_keyword;
            
            /*
             * OMS counts as installed if the "MYOMS" key of this CDS
             * has a non-empty value.
             */
            String omsConfigKey = config.getCdsId()+"/omsclient"+"/MYOMS";
            if ((config.getConfigValue(omsConfigKey) != null) && (config.getConfigValue(omsConfigKey).length() != 0)) {
                templateContents.oms_installed  = true;
            }
            
            templateContents.config_initialized = true;
            templateMap.put(configID, templateContents);
        }
        
        String curl;
        boolean build_ssi = false, bURLTracking = false, nonVgnCall = false;
        // After setNotCached this is false, which sends unpersonalized CURLs down the plain-URL
        // path below.
        boolean bisCached = isCached();
        nonVgnCall = isNonVgnCall();
        //Parse contentId for pvcontextstr and store in bounds.
        LinkedList bounds = null;
        // An empty id is treated as no id; bounds then stays null and the content segment is left
        // empty.
        if (contentId != null && contentId.length() == 0) {
            contentId = null;        
        }
        else {
            bounds = this.findOuterExpressionBounds(contentId);
        }
        boolean bIsPersonalizedC = (
            bounds != null && bounds.size() != 0
        );
        // A personalized id needs a Server Side Include and URL tracking, and turning tracking off
        // is only allowed when the caller also asks for no SSI.
        if (noSSI && bIsPersonalizedC) {
            throw new TemplateContextException("Can't ask for noSSI=true, personalization requires Server Side Include functions.");
        }
        if (noURLTracking && bIsPersonalizedC) {
            throw new TemplateContextException("Can't ask to ignore URL Tracking with personalization.");
        }
        if (noURLTracking && !noSSI) {
            throw new TemplateContextException("Can't ask to ignore URL Tracking without a Server Side Include function");
        }
        if (templatePath == null || templatePath.length() == 0) {
            throw new TemplateContextException("Template path is null");
        }
        /*
         * get full path
         */
        templatePath = TemplateContext.FORWARD_SLASH + cleanCURLSegment(templatePath);
        /*
         * Determine correct extension to use: the requested extension (if non null)
         * is checked against the template's valid extensions list further below.
         */
        String final_extension = requestedExtension;
        if (final_extension != null && final_extension.length() == 0) {
            final_extension = null;
        }
        if (queryString != null && queryString.length() == 0) {
            queryString = null;
        }
        if (name != null && name.length() == 0) {
            name = null;
        }
        if (domain != null && domain.length() == 0) {
            domain = null;
        }
        /*
         * strip leading and trailing forward slash from the scheme
         */
        if (name != null) {
            name = cleanCURLSegment(name);
        }
        /*
         * dynamic is 1 if the dynamic flag is set, else 0
         */
        String dynamicFlag = (dynamic) ? "1" : "0";
        int iTemplateId = 0;
        try{
            // The template id is looked up with the full path, before any domain prefix is
            // stripped below; any lookup failure becomes a TemplateContextException.
            iTemplateId = meta.getTemplateId(templatePath);
        }
        catch(Exception e){
            throw new TemplateContextException("Unable to locate template Id for path: " + templatePath);
        }
        /*
         * For domain prefix folder, need to grab non-domain prefixed path from
         * template path if domain prefixed version exists.
         */
        if (domain == null) {
            // An explicit domain argument takes the place of the x-vgn-domain-prefix header.
            domain = request.getHeader("x-vgn-domain-prefix");
        }
        if (domain != null && domain.length() != 0) {
            domain = TemplateContext.FORWARD_SLASH + cleanCURLSegment(domain);
            // With domain "en/" and path "/en/templates/index" the domain becomes "/en" and the
            // path "/templates/index". The domain itself is never written into the CURL.
            if (templatePath.startsWith(domain)) {
                templatePath = templatePath.substring(domain.length());
            }
            domain = null;
        }
        /*
         * Caps segment is always "00".
         */
        String caps = "00";
        /*
         * Validate extensions against the list of valid extensions
         * from the template metadata.
         */
        String validExtensions = null; 
        try{
            validExtensions = meta.getExtension(iTemplateId);
        }
        catch(Exception e){
            throw new TemplateContextException("Unable to locate extension for template Id: meta=" + meta);
        }
        // An empty extension list from the metadata is an error, because getExtension must not
        // receive one.
        if ((validExtensions == null || validExtensions.length() == 0)) {
            throw new TemplateContextException("Bad extension for template Id: " + iTemplateId);
        }
        if (final_extension != null && final_extension.length() == 0) {
            final_extension = null;
        }
        int templateType = TEMPLATE_TYPE_TSP;
        try{
            templateType = meta.getTemplateType(iTemplateId);
        }
        catch(Exception e){
            throw new TemplateContextException("Unable to find template type for template Id: meta=" + meta);
        }
        boolean validate = true;
        /*
         * Validation can only be switched off by config for TSP templates.
         */
        if (templateType != TEMPLATE_TYPE_TSP) {
            validate = true;
        }
        else {
            String validate_extensions = config.getConfigValue(VGN_VALIDATE_EXTENSION);
            // Only the value "false", in any case, turns validation off, and only for TSP
            // templates; all other template types are always validated.
            if (validate_extensions == null || !validate_extensions.equalsIgnoreCase("false")) {
                validate = true;
            }
            else {
                validate = false;
            }
            
        }
        /*
         * Finally validate extension now if desired.
         */
        final_extension = getExtension(final_extension, validExtensions, validate);
        if (final_extension == null || final_extension.equals("*")) {
            throw new TemplateContextException("Bad extension: " + final_extension);
        }
        if (noURLTracking) {
            bURLTracking = false;
        }
        else {
            // Tracking is decided on the path after the domain prefix was removed.
            bURLTracking = isURLTrackingForPath(templatePath);
        }
        /*
         * Tracking info appended to the query string when no SSI is built.
         */
        String trackingInfo = null; 
        
        // A plain URL is built only for an unpersonalized CURL when SSI is not wanted, the page is
        // not cached or the path is not tracked. Components and personalized ids always take the
        // SSI branch, where no tracking info is appended.
        if (!bIsPersonalizedC && 
            (noSSI || !bisCached || !bURLTracking) && 
            (type != TemplateContext.COMPONENT_TYPE)        
        ) {
            build_ssi = false;
            if (bURLTracking) {
                // In the plain-URL case tracking info travels in the query string instead of
                // through an SSI.
                trackingInfo = createTrackingInfo();
            }
        }
        else {
            build_ssi = true;
        }
        
        // Format is [scheme]path/dynamic,templateId,contentId,00.ext. Path "/templates/index", id
        // 12, content "abc" and extension "jsp" give "/templates/index/0,12,abc,00.jsp", and a
        // null content id gives "/templates/index/0,12,,00.jsp". The scheme is prepended with its
        // colon, and only CURL_TYPE content ids are encoded.
        curl = "";
        /*
         * scheme. prepend only if not null
         */
        curl += (name == null) ? "" : name + ":";
        /*
         * template path
         */
        curl += templatePath + TemplateContext.FORWARD_SLASH;
        /*
         * dynamic flag
         */
        curl += dynamicFlag + ",";
        /*
         * template id
         */
        curl += iTemplateId + ","; 
        /*
         * content id. Make sure it isn't null of course
         */
        curl += (
            contentId == null
        ) ? "," : ((type == TemplateContext.CURL_TYPE) ? encodeContentId(contentId, bounds) : contentId) + ",";
        /*         
         * caps segment
         */
        curl += caps;
        /*
         * last segment before any query strings - append ".ext" if and only if
         * ext is not null.
         */
        curl += "." + ((final_extension == null) ? "" : final_extension);
        /*
         * Add Campaign Rule and Trigger to the query string:
         * vgn_rms_id=...
         */
        String localQuery = queryString;
        String rule =  VignettePageContext.getRequest().getHeader("x-vgn-cpgn-rule");
        String trigger = VignettePageContext.getRequest().getHeader("x-vgn-cpgn-trigger");
        // Campaign info is added only when both rule and trigger headers are present and
        // noCampaignResponse is false. Rule R and trigger T give vgn_rms_id=R_T after any caller
        // query.
        if (rule != null && trigger != null && !noCampaignResponse) {
            if(localQuery == null){
            localQuery = "vgn_rms_id=" + URLEncoder.encode(rule) + "_" + URLEncoder.encode(trigger);
            }else{
            localQuery = localQuery + "&vgn_rms_id=" + URLEncoder.encode(rule) + "_" + URLEncoder.encode(trigger);
            }
        }
        // Tracking info always comes first: tracking "vgnvisitor=V", query "a=1" and campaign R_T
        // give "?vgnvisitor=V&a=1&vgn_rms_id=R_T".
        if (trackingInfo == null) {
            curl += (
                localQuery == null
            ) ? "" : "?" + localQuery;
        } 
        else {
            curl += "?" + trackingInfo;
            curl += (
                localQuery == null
            ) ? "" : "&" + localQuery;
        }
        /*
         * wrap in a Server Side Include, e.g.
         * <!--#include virtual="/ServerSideFunction/curl_pzn?spec={References%2FMenu-1361771776}:1:{Experts%2F{City%2F{City%2FYuma}}} {References%2FMenu-%5Bvgn_navigation_url%5D}" -->
         */
        if (build_ssi) {
            switch (type) {
                case TemplateContext.COMPONENT_TYPE: 
                    // Without the web server in front there is no SSI processing, so the component
                    // JSP is included directly through the servlet container.
                    if(nonVgnCall){  
                        
                        if(templateType != TEMPLATE_TYPE_JSP)
                            throw new TemplateContextException("Component can only be used with JSP templates from a servlet");
                        try{
                            
                            if(out == null){
                                out = VignettePageContext.getOut();
                            }
                            // If no template path attribute was set, this is the outermost
                            // component and all attributes are removed afterwards. Otherwise the
                            // enclosing component's content id, template path and path are put
                            // back.
                            boolean removeNonVgnAttributes = false;
                            String contentIdSaved = (String) request.getAttribute(VGN_CONTENTID);
                            String templatePathSaved = (String) request.getAttribute(VGN_TEMPLATEPATH);
                            String pathSaved = (String) request.getAttribute(VGN_PATH);
                            if(templatePathSaved == null){
                                removeNonVgnAttributes = true;
                            }
                            
                            /*
                             * Include the component JSP directly
                             */
                            String jspExtension = config.getConfigValue(VGN_JSP_EXTENSION);
                            if(jspExtension == null || jspExtension.length() == 0) jspExtension = "jsp";
                            // For "/templates/index" and the default extension this gives
                            // "/templates/index.jsp".
                            String pathToCall = templatePath + "." + jspExtension;
                            try{
                                // Flushing before and after the include keeps the page's own
                                // buffered output and the component's output in document order.
                                if(out != null) out.flush();
                                response.flushBuffer();
                            }
                            catch(Exception e){
                                throw new TemplateContextException("Failed to flush out/response buffer. Make sure out and response objs are set correctly. From servlets, use VignetteTemplateContext.setOut(null). Msg: " + e.getMessage());
                            }
                            // The included JSP reads these back through getContentIdValues,
                            // getContentIdAsString, getTemplatePath, getPath and
                            // isComponentRequest, which switch to request attributes on
                            // non-Vignette calls.
                            request.setAttribute(VGN_CONTENTID, contentId);
                            request.setAttribute(VGN_TEMPLATEPATH, templatePath); 
                            request.setAttribute(VGN_ISCOMPONENT, "1");
                            request.setAttribute(VGN_PATH, pathToCall);
                            RequestDispatcher reqDispatcher = request.getRequestDispatcher(pathToCall);                            
                            reqDispatcher.include(request, response);
                            try{
                                if(out != null) out.flush();
                                response.flushBuffer();
                            }
                            catch(Exception e){
                                throw new TemplateContextException("Failed to flush out/response buffer. Make sure out and response objs are set correctly. From servlets, use VignetteTemplateContext.setOut(null). Msg: " + e.getMessage());
                            }
                            if(removeNonVgnAttributes){
                                request.removeAttribute(VGN_CONTENTID);
                                request.removeAttribute(VGN_TEMPLATEPATH);
                                request.removeAttribute(VGN_ISCOMPONENT);
                                request.removeAttribute(VGN_PATH);
                            }
                            else{
                                request.setAttribute(VGN_CONTENTID, contentIdSaved);
                                request.setAttribute(VGN_TEMPLATEPATH, templatePathSaved);
                                request.setAttribute(VGN_PATH, pathSaved);
                                
                            }
                        }
                        catch(Exception e){
                            // Any failure here, including the flush errors above, is reported as
                            // this one exception.
                            throw new TemplateContextException("Error in forwarding to a component. Msg: " + e.getMessage());
                        }
                        
                        // The component's output is already in the response, so there is nothing
                        // to return for printing.
                        return "";                        
                    }
                    else{
                        
                        String SSI_COMPONENT;
                        if (bIsPersonalizedC) {
                            // A personalized component goes through the component_pzn function, so
                            // the whole CURL is encoded as its spec argument. A plain one is
                            // appended to the component prefix unencoded, e.g. <!--#include
                            // virtual="/component/templates/index/0,12,abc,00.jsp"-->.
                            curl = URLEncoder.encode(curl);
                            SSI_COMPONENT = templateContents.SSF_FOR_COMPONENT_PZN_PREFIX;
                        }
                        else {
                            SSI_COMPONENT = templateContents.SSI_FOR_COMPONENT_PREFIX;
                        }
                        SSI_COMPONENT += curl;
                        SSI_COMPONENT += TemplateContext.SSI_SUFFIX;
                        curl = SSI_COMPONENT;
                    }
                    break;
                case TemplateContext.CURL_TYPE: 
                    // A CURL is wrapped only when OMS is configured; otherwise the plain CURL is
                    // returned without tracking info. The whole CURL is encoded so its own ? and &
                    // stay inside the single spec argument.
                    if (templateContents.oms_installed) {
                        curl = URLEncoder.encode(curl);
                        String SSI_CURL = templateContents.SSF_FOR_CURL_PREFIX;
                        SSI_CURL += curl;
                        SSI_CURL += TemplateContext.SSI_SUFFIX;
                        curl = SSI_CURL;
                    }
                    break;
                default:       
                    /*
                     * Should never be the default though
                     */
                    break;
            }
        }
        return curl;
    }
    
    /**
     * Makes a curl based on the parameters, with campaign rule and trigger
     * added to the query string.
     *
     * Example:
     *
     * curl = /templates/index/0,(templateId),(contentId),00.(extension)
     */
    public String makeCURL(
        String templatePath
        , String contentId
        , String queryParams
        , String extensionOrNull
        , String schemeOrNull
        , String domainPrefixOrNull
        , boolean noURLTracking
        , boolean noSSI
    ) throws TemplateContextException {
        return makeCURL(
            templatePath
            , contentId
            , queryParams
            , extensionOrNull
            , schemeOrNull
            , domainPrefixOrNull
            , noURLTracking
            , noSSI
            , false /* noCampaignResponse */
        );
    }
    
    /**
     * Makes a curl based on the parameters.
     *
     * Example:
     *
     * curl = /templates/index/0,(templateId),(contentId),00.(extension)
     *
     * @param templatePath Full Template Path.
     * @param contentId Complete content field. Parts in {} are personalized
     *   regions and are not URL encoded.
     *   NOTE: personalization: do NOT have space in property mode or it will be 
     *   encoded!
     * @param queryParams full query params in name=value format.
     * @param extensionOrNull A valid extension for the template. If this value is null,
     * then the first extension listed for the template is used.
     * @param schemeOrNull Server scheme name without colon (i.e. http, https, etc.)
     * If null, don't prepend scheme.
     * @param domainPrefixOrNull domain prefix. If null, the x-vgn-domain-prefix
     * header is used.
     * @param noURLTracking If true, then do NOT make a CURL with tracking info (even
     * if it is supposed to be tracked). Requires noSSI to be true.
     * @param noSSI If true, do not wrap the CURL in a Server Side Include
     * function (not allowed with personalized content ids).
     * @param noCampaignResponse If true, then omit adding Campaign Rules Engine
     * headers x-vgn-cpgn-rule and x-vgn-cpgn-trigger values to outputted CURL.
     * If false, then include campaign headers.
     */
    public String makeCURL(
        String templatePath
        , String contentId
        , String queryParams
        , String extensionOrNull
        , String schemeOrNull
        , String domainPrefixOrNull
        , boolean noURLTracking
        , boolean noSSI
        , boolean noCampaignResponse
    ) throws TemplateContextException {
        // Empty strings become null before packing, so makeCURL2 sees one form of an absent value.
        if (templatePath != null && templatePath.length() == 0) {
            templatePath = null;
        }
        if (contentId != null && contentId.length() == 0) {
            contentId = null;
        }
        if (queryParams != null && queryParams.length() == 0) {
            queryParams = null;
        }
        return makeCURL2(
            templatePath
            , id_packer.packAsString(contentId)
            , queryParams
            , extensionOrNull
            , schemeOrNull
            , domainPrefixOrNull
            , noURLTracking
            , noSSI
            , false
            , TemplateContext.CURL_TYPE
            , noCampaignResponse
        );
    }
    
    /**
     * See makeCURL, with default extension, no scheme and the domain prefix
     * from the header.
     */
    public String makeCURL(
        String templatePath, String contentId, String queryParams) throws TemplateContextException 
    {
        if (contentId != null && contentId.length() == 0) {
            contentId = null;
        }
        if (queryParams != null && queryParams.length() == 0) {
            queryParams = null;
        }
        return makeCURL2(
            templatePath, id_packer.packAsString(contentId), queryParams, null, null, null, false, false, false, TemplateContext.CURL_TYPE, false);
    }

    /**
     * Makes a curl based on the parameters. This method uses a hashtable
     * of content fields and their values, packed by the content id packer.
     *
     * @param templatePath Full Template Path.
     * @param contentIdHash Content field hashtable.
     * @param queryParamsHash query hashtable containing params and their respective values.
     * Values are URL encoded.
     * @param extensionOrNull A valid extension for the template. If this value is null,
     * then the first extension listed for the template is used.
     * @param schemeOrNull Server scheme name without colon (i.e. http, https, etc.)
     * If null, don't prepend scheme.
     * @param domainPrefixOrNull domain prefix. If null, the x-vgn-domain-prefix
     * header is used.
     * @param noURLTracking If true, then do NOT make a CURL with tracking info (even
     * if it is supposed to be tracked). Requires noSSI to be true.
     * @param noSSI If true, do not wrap the CURL in a Server Side Include
     * function (not allowed with personalized content ids).
     */
    public String makeCURL(
        String templatePath,
        Hashtable contentIdHash,
        Hashtable queryParamsHash,
        String extensionOrNull,
        String schemeOrNull,
        String domainPrefixOrNull,
        boolean noURLTracking,
        boolean noSSI) throws TemplateContextException 
    {
        return makeCURL(templatePath, contentIdHash, queryParamsHash, extensionOrNull, 
                        schemeOrNull, domainPrefixOrNull, noURLTracking, noSSI, false);
    }

    /**
     * Makes a curl based on the parameters. This method uses a hashtable
     * of content fields and their values, packed by the content id packer.
     *
     * @param templatePath Full Template Path.
     * @param contentIdHash Content field hashtable.
     * @param queryParamsHash query hashtable containing params and their respective values.
     * Values are URL encoded.
     * @param extensionOrNull A valid extension for the template. If this value is null,
     * then the first extension listed for the template is used.
     * @param schemeOrNull Server scheme name without colon (i.e. http, https, etc.)
     * If null, don't prepend scheme.
     * @param domainPrefixOrNull domain prefix. If null, the x-vgn-domain-prefix
     * header is used.
     * @param noURLTracking If true, then do NOT make a CURL with tracking info (even
     * if it is supposed to be tracked). Requires noSSI to be true.
     * @param noSSI If true, do not wrap the CURL in a Server Side Include
     * function (not allowed with personalized content ids).
     * @param noCampaignResponse If true, then omit campaign rule and trigger
     * from the outputted CURL.
     */
    public String makeCURL(
        String templatePath,
        Hashtable contentIdHash,
        Hashtable queryParamsHash,
        String extensionOrNull,
        String schemeOrNull,
        String domainPrefixOrNull,
        boolean noURLTracking,
        boolean noSSI,
        boolean noCampaignResponse) throws TemplateContextException 
    {
        String contentId = "";
        String queryParams = "";
        /*
         * Build the query string from the query params hash.
         */
        if (queryParamsHash != null) {
            Set entries = queryParamsHash.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry map_entry = (Map.Entry) iterator.next();
                String key = (String) map_entry.getKey();
                String val = (String) map_entry.getValue();
                if (queryParams.length() != 0) {
                    queryParams += "&";
                }
                // Keys are appended as given and only values are URL-encoded. Parameter order
                // follows Hashtable iteration, which is not insertion order.
                queryParams += key + "=" + URLEncoder.encode(val);
            }
        }
        /*
         * Pack the content id values.
         */
        if (contentIdHash != null) {
            contentId = this.id_packer.packAsHashtable(contentIdHash); 
        }
        // An empty packed result counts as no content id.
        if (contentId != null && contentId.length() == 0) {
            contentId = null;
        }
        // queryParams starts as "", so a missing or empty hash ends up null.
        if (queryParams.length() == 0) {
            queryParams = null;
        }
        return makeCURL2(
            templatePath, contentId, queryParams, extensionOrNull, schemeOrNull, 
            domainPrefixOrNull, noURLTracking, noSSI, false, TemplateContext.CURL_TYPE
            , noCampaignResponse
        );
    }

    /**
     * See makeCURL, with hashtables for content id and query params and
     * default extension, scheme and domain prefix.
     */
    public String makeCURL(
        String templatePath, Hashtable contentIdHash, Hashtable queryParamsHash) throws TemplateContextException 
    {
        return makeCURL(templatePath, contentIdHash, queryParamsHash, null, null, null, false, false);
    }

    /**
     * See makeCURL, with no content id or query string.
     */
    public String makeCURL(
        String templatePath) throws TemplateContextException 
    {
        return makeCURL2(templatePath, null, null, null, null, null, false, false, false, TemplateContext.CURL_TYPE, false);
    }
   
    /*
     * If a cURL PZN call is made, then it makes sense to separately pass in the PZN function
     */
   public String makeCURLPZN(
        String templatePath
        , String pznFunction
        , String queryParams
        , String extensionOrNull
        , String schemeOrNull
        , String domainPrefixOrNull
        , boolean noCampaignResponse
    ) throws TemplateContextException {
        if (templatePath != null && templatePath.length() == 0) {
            templatePath = null;
        }
        if (queryParams != null && queryParams.length() == 0) {
            queryParams = null;
        }
        // The PZN function is passed unpacked as the content id, so its brace regions stay
        // unencoded and make the CURL personalized.
        return makeCURL2(
            templatePath, pznFunction, queryParams, extensionOrNull, schemeOrNull, domainPrefixOrNull, false, false, false, TemplateContext.CURL_TYPE
            , noCampaignResponse            
        );
    }
   
   /**
    * See makeCURLPZN, with default extension, scheme and domain prefix.
    */
   public String makeCURLPZN(
        String templatePath
        , String pznFunction
        , String queryParams
    ) throws TemplateContextException {
       return makeCURLPZN(templatePath, pznFunction, queryParams, null, null, null, false);
   }

    /**
     * Make a Component that has reusable content and can be used in any template. 
     * Returned component is wrapped in a Server Side Include; for non-Vignette
     * calls the component JSP is included directly and an empty string is returned.
     * Components are always untracked. 
     *
     * @param templatePath Full Template Path.
     * @param contentIdHash Content field hashtable.
     * @param extensionOrNull A valid extension for the template, or null.
     * @param itsDynamic If true, the dynamic flag of the component is set.
     */
    public String makeComponent(
        String templatePath, Hashtable contentIdHash, String extensionOrNull, boolean itsDynamic) throws TemplateContextException 
    {
        String contentId = null;
        if (contentIdHash != null) {
            contentId = this.id_packer.packAsHashtable(contentIdHash);
        }
        if (contentId != null && contentId.length() == 0) {
            contentId = null;
        }
        if (extensionOrNull != null && extensionOrNull.length() == 0) {
            extensionOrNull = null;
        }
        return makeCURL2(
            templatePath, contentId, null,
            extensionOrNull, null, 
            null, false, false, itsDynamic, TemplateContext.COMPONENT_TYPE, false
        );
    }
    
    /**
     * See makeComponent, but with a string content id.
     */
    public String makeComponent(
        String templatePath, String contentId, String extensionOrNull, boolean itsDynamic) throws TemplateContextException 
    {
        if (extensionOrNull != null && extensionOrNull.length() == 0) {
            extensionOrNull = null;
        }
        return makeCURL2(
            templatePath, id_packer.packAsString(contentId), null,
            extensionOrNull, null, 
            null, false, false, itsDynamic, TemplateContext.COMPONENT_TYPE, false
        );
    }
    
    /**
     * See makeComponent, but non-dynamic and needs no extension.
     */
    public String makeComponent(
        String templatePath, String contentId) throws TemplateContextException 
    {
        return makeComponent(templatePath, contentId, null, false);
    }

    
    /*
     * Make a PZN Component.
     */
    public String makeComponentPZN(
        String templatePath
        , String pznFunction
        , String extensionOrNull
        , boolean itsDynamic
    ) throws TemplateContextException {
        return makeCURL2(
            templatePath, pznFunction, null, extensionOrNull, null, null, false, false, itsDynamic, TemplateContext.COMPONENT_TYPE, false
        );
    }

    /*
     * non-dynamic PZN component make
     */
    public String makeComponentPZN(
        String templatePath, String pznFunction) throws TemplateContextException {
        return makeComponentPZN(templatePath, pznFunction, null, false);
    }
    
    /**
     * Checks x-vgn-component header (or request attribute for non-Vignette
     * calls) for value of 1 or true. Returns true if this is the case. 
     */
    public boolean isComponentRequest() {
        boolean is = false;
        String header_value;
        if(isNonVgnCall()){
            header_value = (String) request.getAttribute(VGN_ISCOMPONENT);
        }
        else{
            header_value = request.getHeader("x-vgn-component");
        }
        if (header_value != null) {
            // "1" or "true" in any case marks a component request.
            if (header_value.equals("1") || header_value.equalsIgnoreCase("true")) {
                is = true;
            }
        }
        return is;
    }

    /**
     * Checks x-vgn-cached header for value of 1 or true. Always false
     * after setNotCached has been called. 
     */
    public boolean isCached() {
        boolean is = false;
        if (!this.cached_explicitly_set_to_false) {
            String header_value = request.getHeader("x-vgn-cached");
            if (header_value != null) {
                if (header_value.equals("1") || header_value.equalsIgnoreCase("true")) {
                    is = true;
                }
            }
        }
        return is;
    }
    
    /**
     * Returns the x-vgn-curl-escaped header.
     */
    public String getUnescapedCURL() {
        return request.getHeader("x-vgn-curl-escaped");
    }
    
    /**
     * Returns the x-vgn-curl-unescaped header.
     */
    public String getEscapedCURL() {
        return request.getHeader("x-vgn-curl-unescaped");
    }
    /**
     * Returns the template path (domain prefix plus x-vgn-base-path, or the
     * request attribute for non-Vignette calls).
     */
    public String getTemplatePath() {
        String path = "";
        String domain = request.getHeader("x-vgn-domain-prefix");
        if(domain != null && domain.length() != 0){
            path = domain;
        }
        // For non-Vignette calls this returns the attribute set by the component include, without
        // the domain prefix. Otherwise "/en" and "/templates/index" give "/en/templates/index",
        // and a missing base path gives the domain alone or "".
        if(isNonVgnCall()){
            return (String) request.getAttribute(VGN_TEMPLATEPATH);
        }
        String header = request.getHeader("x-vgn-base-path");
        if (header == null) {
            return path;
        }
        return path + header;
    }
    /**
     * Returns the template Id for the template path.
     * @return Template Id
     * @throws TemplateContextException if the Id cannot be found
     */
    public int getTemplateId() throws TemplateContextException 
    {
        String templatePath = getTemplatePath();
        int templateId;
        try{
            templateId = meta.getTemplateId(templatePath);
        }
        catch(Exception e){
            throw new TemplateContextException("Cannot get Template Id: TemplateMetaData=" + meta);    
        }
        return templateId;
    }
    /**
     * Returns the domain prefix (x-vgn-domain-prefix). Will be null if one doesn't exist.
     * @return Domain prefix in the header
     */
    public String getDomainPrefix() {
        return request.getHeader("x-vgn-domain-prefix");
    }
    /**
     * Returns the browser capabilities for the current request, parsed once from the
     * x-vgn-browser-features header. If you have a large list of probes to make,
     * then use this method.
     * @return Hashtable containing entries representing each browser capability or null if no capabilities found.
     */
    public Hashtable getBrowserCapabilities()
    {
        // Parsed once per instance, even when the header is missing; later calls return the same
        // table or null.
        if(hashtable_browser_capabilities_set == false) {
            hashtable_browser_capabilities_set = true;
            String feature_list = request.getHeader("x-vgn-browser-features");
            if(feature_list != null) {
                hashtable_browser_capabilities = new Hashtable(10);
                // "frames&tables" gives {frames=t, tables=t}. Tokens are kept whole, so "a=1" is
                // stored as the key "a=1".
                StringTokenizer tokenizer = new StringTokenizer(feature_list, "&");
                while (tokenizer.hasMoreTokens()) {
                    hashtable_browser_capabilities.put(tokenizer.nextToken(), "t");
                }
            }
        }
        return hashtable_browser_capabilities;
    }
    /**
     * Indicates if a browser feature is supported or not
     * (x-vgn-browser-features).
     * @param feature
     * @return boolean set to true if feature supported, otherwise false.
     */
    public boolean isBrowserSupported(String feature) 
    {
        boolean supported = false;
        // Called only to make sure the table has been filled.
        getBrowserCapabilities();
        if (this.hashtable_browser_capabilities != null) {                
            if (this.hashtable_browser_capabilities.get(feature) != null) {
                supported = true;
            }
        }
        return supported;
    }
    /**
     * Gets the default table name of the current template from the template metadata.
     * @return default table name
     * @throws TemplateContextException if it cannot be found
     */
    public String getDefaultTableName() throws TemplateContextException 
    {
        String table_name = null;
        try {
            int templateId = getTemplateId();
            table_name = meta.getTableName(templateId);
        }
        catch (Exception e) {
            throw new TemplateContextException("Cannot get Default Table Name...improper path in header most likely");
        }
        return table_name;
    }
    /**
     * Returns the Full CURL path
     * @return CURL path 
     */
    public String getPath()
    {
        String path;
        if(isNonVgnCall())
            path = (String) request.getAttribute(VGN_PATH);
        else
            path = request.getHeader("x-vgn-pg-request-path");
        return path;
    }
    /**
     * Returns a visitor id
     * @return visitor id
     */
    public String getVisitorId()
    {
        return request.getHeader("x-vgn-visitor-id");
    }
    /**
     * Returns a visitor context id
     * @return visitor context id
     */
    public String getVisitorContextId()
    {
        String visitorContextId = request.getHeader("x-vgn-session-id");
        if (visitorContextId == null) {
            // The attribute "com.garderen.x-vgn-session-id" is used when the header is missing.
            visitorContextAttribute = "com.garderen." + "x-vgn-session-id";
            visitorContextId = (String)request.getAttribute(visitorContextAttribute);
        }
        String decodedContextId = visitorContextId;
        if (visitorContextId != null) {
            // The id is decoded only when it contains '%'; createTrackingInfo encodes it again.
            if (visitorContextId.indexOf('%') != -1) {
                try {
                    decodedContextId = URLDecoder.decode(visitorContextId);
                }
                catch (Exception e) {
                    // keep the undecoded value
                }
            }
        }
        return decodedContextId;
    }
    
    /*
     * Is url tracking on (not path UT is applied to, just on/off flag for app server)
     */
    public boolean isURLTracking() {
        boolean is = false;
        String header_value = request.getHeader("x-vgn-url-track");
        if (header_value != null) {
            if (header_value.equals("1") || header_value.equalsIgnoreCase("true")) {
                is = true;
            }
        }
        return is;
    }
    /*
     * Would url tracking be applied to this path. False if the path is empty
     * or url tracking is off. Otherwise false only if the path starts with one
     * of the excluded folders from x-vgn-pzn-url-exclude (URL decoded,
     * delimited by space or |).
     */
    public boolean isURLTrackingForPath(String path) {
        /*
         * Basic checks
         */
        if (path == null) {
            return false;
        }
        path = path.trim();
        if (path.length() == 0) {
            return false;
        }
        if (!isURLTracking()) {
            return false;
        }
        String header_value = request.getHeader("x-vgn-pzn-url-exclude");
        if (header_value != null && header_value.length() != 0) {
            // Both path and prefixes get a leading and trailing slash so whole folders are
            // compared. With exclude "news|/sports/", "/news/a" is excluded but "/newsroom" is
            // not.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            boolean bURLTracking = true;
            try {
                header_value = URLDecoder.decode(header_value);
                String prefix;
                // Prefixes are split on spaces and '|'.
                StringTokenizer prefixes = new StringTokenizer(header_value, " |");
                while (prefixes.hasMoreTokens()) {
                    prefix = prefixes.nextToken();
                    if (!prefix.startsWith("/")) {
                        prefix = "/" + prefix;
                    }
                    if (!prefix.endsWith("/")) {
                        prefix = prefix + "/";
                    }
                    if (path.startsWith(prefix)) {
                        bURLTracking = false;
                        break;
                    }
                }
            }
            catch (Exception e) {
                // keep tracking on if the header cannot be decoded
            }
            return bURLTracking;
        }
        return true;
    }
    
    /**
     * Returns the content id values of the request (x-vgn-content-field header,
     * or the request attribute for non-Vignette calls), unpacked as a hashtable
     * by the content id packer.
     */
    public Hashtable getContentIdValues() throws TemplateContextException  
    {
    	String s;
    	if(isNonVgnCall())
    		s = (String) request.getAttribute(VGN_CONTENTID);
    	else
    		s = request.getHeader("x-vgn-content-field");
    	return id_packer.unpackAsHashtable(s);
    }        
    /**
     * Returns the content id of the request (x-vgn-content-field header,
     * or the request attribute for non-Vignette calls), unpacked as a string
     * by the content id packer.
     */
    public String getContentIdAsString()
    {
    	String s;
    	if(isNonVgnCall())
    		s = (String) request.getAttribute(VGN_CONTENTID);
    	else
    		s = request.getHeader("x-vgn-content-field");
        return id_packer.unpackAsString(s);
    }    
    /**
     * Marks the response as not cached (x-vgn-cached: 0); isCached will
     * return false from now on.
     */
    public void setNotCached(){
        // This also makes later makeCURL calls on this context build plain URLs rather than SSIs
        // for unpersonalized CURLs.
        cached_explicitly_set_to_false = true;
        response.setHeader("x-vgn-cached", "0");        
    }
    /**
     * This method returns the name of the cookie where the user id is stored.
     * @throws TemplateContextException
     * @return String containing the name of the cookie where the user id is stored
     */
    public String getVisitorCookieName() throws TemplateContextException
    {
        String cookie = request.getHeader("x-vgn-visitor-cookie");
        if (cookie == null) {
            throw new TemplateContextException("x-vgn-visitor-cookie header missing");
        }
        return cookie;
    }
    /**
     * This method is to set the client locale 
     * @throws TemplateContextException
     * @return void 
     */
  
    public void setClientLocale(String cl) throws TemplateContextException{

        if((cl == null) || (cl.length() == 0)){
            
            throw new TemplateContextException("Client locale is not specified.");   
        }
        else{
          
            Cookie vgnCookie = new  Cookie("vgn_client_locale", cl);
            // Path "/" makes the browser send the cookie with every request to this host.
            vgnCookie.setPath("/");
            response.addCookie(vgnCookie);
        }
    }
}
