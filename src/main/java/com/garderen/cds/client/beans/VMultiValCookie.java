package com.garderen.cds.client.beans;

/**
 * A cookie with implicit storage to the visitor database.
 * The specified values are written out to the visitor
 * database so that they can be read in later invocations.
 * Visitor super cookies has a configuration in the ContentServer Config
 * that allows you to specify which visitor database entries you
 * would like to read and write. You MUST have configured these
 * runtime options in the ContentServer Config before using this class.
 *
 */
public class VMultiValCookie extends MultiValCookie {
	static {
		com.garderen.cds.client.impl.VMultiValCookie.init();  // initialize the visitor cookie implementation
	}
	/**
	 * Public way to create a visitor cookie, since the parent's create() is package-private; the
	 * visitor implementation type is fixed here.
	 */
	public void create(String name)  throws MultiValCookieException{
		super.create("com.garderen.cds.client.impl.VMultiValCookie", name);
	}
}
