package com.garderen.cds.client.beans;

/**
 * Exception thrown by CookieCutters
 * @see CookieCutter
 * @see MultiValCookieException
 *
 */
public class CookieCutterException extends CDSException {
    public CookieCutterException() {}
    public CookieCutterException(String msg) {super(msg);}
    public CookieCutterException(Exception e) {super(e);}
    /**
     * Keeps the underlying failure as the cause, as the default cutter does.
     */
    public CookieCutterException(String msg, Exception e) {super(msg, e);}

}
