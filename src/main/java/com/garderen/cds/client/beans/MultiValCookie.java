package com.garderen.cds.client.beans;

import com.garderen.common.client.util.VignettePageContext;

import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.Cookie;

/**
 *Top-level delegation object for the reference implementation of the Super Cookie facility.
 * This class simply delegates all calls to its current implementation delegate.
 *
 */
public class MultiValCookie {
    static {
        // Both implementations are registered when this class loads, before create() can look one
        // up by type name.
        com.garderen.cds.client.impl.CTLMultiValCookie.init(); // register CTL supercookie
        com.garderen.cds.client.impl.VMultiValCookie.init(); // register visitor supercookie
    }

    protected boolean init_complete = false;
    protected com.garderen.cds.client.impl.MultiValCookie delegate = null;


    /**
     * Must call create() or init() before any other action can be performed. 
     * 
     * @param type implementation class name of the cookie
     * @param name name of the cookie
     * @throws MultiValCookieException
     */
    void create (String type, String name) throws MultiValCookieException {
        // Package-private, so callers outside this package go through a subclass such as
        // VMultiValCookie.
        delegate = com.garderen.cds.client.impl.MultiValCookie.create(type, name);
        init_complete = true;
    }               

    /**
     * Initializes this object, using an existing super
     * cookie from the HTTP request data with the specified name. If none exists,
     * this object cannot be used. This method will return without setting the delegate
     * if init() has been previously completed. The name of the cookie MUST be
     * the same as the name with which it was created.
     *
     * @param name name of the cookie
     * @throws MultiValCookieException 
     * @see #create(String, String)
     */
    public void init(String name) throws MultiValCookieException{
        // Only the first call reads the request cookie; later calls reuse the existing delegate,
        // even one built by create().
        if (!init_complete) {
            Cookie cookie = VignettePageContext.getCookie(name);
            if (cookie == null) {
                throw new MultiValCookieException("Initialization failed. Cookie name " + name + " must exist.");
            }
            delegate = com.garderen.cds.client.impl.MultiValCookie.fromCookie(cookie);
            init_complete = true;
        }
        // Also catches a null delegate left by fromCookie() or create().
        if (delegate == null) {
            throw new MultiValCookieException("Initialization failed. Cookie name " + name + " must exist.");
        }
    }


    /**
     * The delegate is returned as the Cookie itself. Before create() or init() this, and every
     * getter and Cookie setter below, fails with NullPointerException. Only setValue and setChip
     * check init_complete.
     */
    public Cookie getHttpCookie() {return delegate;}

    public void setCutter(String cutterName) {delegate.setCutter(cutterName);}

    public void setValue(String name, String value) throws MultiValCookieException {
        if (!init_complete) {
            throw new MultiValCookieException("Not initialized. Class must be initialized either by create() or init() method");
        }
        delegate.setValue(name,value);
    } 

   public void setValue(String name, String[] value) throws MultiValCookieException {
        if (!init_complete) {
            throw new MultiValCookieException("Not initialized. Class must be initialized either by create() or init() method");
        }
        delegate.setValue(name,value);
    } 

    public void setChip(CookieChip chip) throws MultiValCookieException {
        if (!init_complete) {
            throw new MultiValCookieException("Not initialized. Class must be initialized either by create() or init() method");
        }
        delegate.setChip(chip);
    }

    public String[] getValue(String name) {
        return delegate.getValue(name);
    }

    public Enumeration getValues() {
        return delegate.getValues();
    }

    public Iterator iterator() {
        return delegate.iterator();
    }

    // Cookie specific methods - delegates.
    public String getComment() {
        return delegate.getComment();
    }

    public String getDomain() {
        return delegate.getDomain();
    }

    public int getMaxAge() {
        return delegate.getMaxAge();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getPath() {
        return delegate.getPath();
    }

    public boolean getSecure() {
        return delegate.getSecure();
    }

    public int getVersion() {
        return delegate.getVersion();
    }

    public void setComment(String purpose) {
        delegate.setComment(purpose);
    }

    public void setDomain(String pattern) {
        delegate.setDomain(pattern);
    }

    public void setMaxAge(int expiry) {
        delegate.setMaxAge(expiry);
    }

    public void setPath(String uri) {
        delegate.setPath(uri);
    }

    public void setSecure(boolean flag) {
        delegate.setSecure(flag);
    }

    public void setVersion(int version) {
        delegate.setVersion(version);
    }

}
