package com.garderen.common.client.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The page context of the current request, held per thread. The page or servlet hands in its
 * request, response and writer (null from a servlet) before it calls the beans; VgnInit sets the
 * config id and cache file.
 */
public class VignettePageContext {
    private static ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();
    private static ThreadLocal<JspWriter> out = new ThreadLocal<>();
    private static ThreadLocal<String> jspCfgId = new ThreadLocal<>();
    private static ThreadLocal<String> cdsCacheFile = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest req) {
        request.set(req);
    }

    public static HttpServletResponse getResponse() {
        return response.get();
    }

    public static void setResponse(HttpServletResponse res) {
        response.set(res);
    }

    public static JspWriter getOut() {
        return out.get();
    }

    public static void setOut(JspWriter writer) {
        out.set(writer);
    }

    /**
     * @return the request's cookie of that name, or null
     */
    public static Cookie getCookie(String name) {
        HttpServletRequest req = getRequest();
        Cookie[] cookies = (req == null) ? null : req.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(name)) return cookies[i];
            }
        }
        return null;
    }

    public static String getJspCfgId() {
        return jspCfgId.get();
    }

    public static void setJspCfgId(String id) {
        jspCfgId.set(id);
    }

    public static void setCdsCacheFile(String file) {
        cdsCacheFile.set(file);
    }
}
