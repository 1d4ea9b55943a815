/*
 * Signals multi-valued cookie failures, such as a missing request cookie or use before create() or
 * init().
 */
package com.garderen.cds.client.beans;

public class MultiValCookieException extends CDSException {
	public MultiValCookieException() {super();}
	public MultiValCookieException(String msg) {super(msg);}
	public MultiValCookieException(Exception e) {super(e);}
	public MultiValCookieException(String msg, Exception e) {super(msg, e);}
}
