package com.garderen.cds.client.beans;

import com.garderen.common.client.util.Base64;

import java.util.Hashtable;

/**
 *
 *  This class provides a hook for performing
 * encoding/encryption schemes on text contained
 * within an HTTP Cookie. Cutters are registered by
 * name and looked up through getImpl(). The default
 * implementation encodes the text with Base64.
 *
 */
public abstract class CookieCutter {
    /**
     * Holds the cutter returned by getImpl(null); it can differ from the one registered as "64-1"
     * once registerDefaultCutter() is called.
     */
    private static CookieCutter default_cutter;
    private static Hashtable registered_cutters;
    private String name;

    static {
        // The registry must exist before the default is registered below, because registerCutter()
        // puts into it.
        registered_cutters = new Hashtable(10);
        // Assigned directly so getImpl(null) still finds the Base64 cutter even if the
        // registration below throws.
        default_cutter = new DefaultCookieCutter("64-1");
        try {
            registerDefaultCutter(default_cutter);
        } catch (Exception e) {
            // registration failure of the default cutter is ignored
        }

    }

    /**
     * Registers the given cutter and makes it the default cookie cutter.
     *
     * @param cutter cutter to register; null is ignored
     * @throws CookieCutterException the cutter has no name
     */
    public static void registerDefaultCutter(CookieCutter cutter) throws CookieCutterException {
        // A nameless cutter throws from registerCutter() first, so the previous default stays in
        // place.
        if (cutter != null) {
            // Make sure we have a non-empty name
            registerCutter(cutter);
            default_cutter = cutter;
        }
    }

    protected static CookieCutter getDefaultCutter() {
        return default_cutter;
    }

    /**
     * Allows user implementations to register their own version of a CookieCutter
     * under its name. A cutter already registered under the same name is replaced.
     * @see #getImpl(String)
     * @param cutter cutter to register; null is ignored
     * @throws CookieCutterException the cutter has no name
     */
    public static void registerCutter(CookieCutter cutter) throws CookieCutterException {
        if (cutter != null) {
            if (cutter.getName() == null || cutter.getName().length() == 0) {
                throw new CookieCutterException("Provide a name for the cutter.");
            }
            // Keyed by the name at registration time; a later setName() does not move the entry.
            registered_cutters.put(cutter.getName(), cutter);
        }
    }

    /**
     * Retrieve an instance of the CookieCutter class according to name
     * registered, where that name may have been specified through the
     * registerCutter() method.
     *
     * If there is no such registered implementation, control will be returned
     * to class user via a CookieCutterException. If the value specified is null,
     * then the default implementation will be returned.
     *
     * @param cutterName name of the registered cutter, or null for the default cutter
     * @return the registered cutter
     * @throws CookieCutterException no cutter is registered under that name
     * @see #registerDefaultCutter(CookieCutter)
     * @see #registerCutter(CookieCutter)
     */
    public static CookieCutter getImpl(String cutterName) throws CookieCutterException {
        CookieCutter to_return = null;
        // Hashtable rejects null keys, so a null name has to be routed to the default here.
        if (cutterName == null) {
            to_return = default_cutter; // Get the default cutter.
        } else {
            to_return = (CookieCutter) registered_cutters.get(cutterName);
        }
        if (to_return == null) {
            // With a null name and no default this message reads "no cutter of null name found."
            String exception_msg = "no cutter of " + cutterName + " name found.";
            throw new CookieCutterException(exception_msg);
        } else {
            return to_return;
        }
    }

    /**
     * Remove, or deregister the cookie cutter. Returns the resource
     * that was removed or null. If the method param is null, returns null
     * as well
     *
     * @param cutterName name of the cutter to remove
     * @return the removed cutter, or null
     */
    public static CookieCutter removeImpl(String cutterName) {
        CookieCutter cutter = null;
        // Guards Hashtable.remove(), which throws NullPointerException on a null key.
        if (cutterName != null) {
            cutter = (CookieCutter) registered_cutters.remove(cutterName);
        }
        return cutter;
    }

    /**
     * No argument constructor with no side-effect. Use the other
     * constructor if you are explicitly creating an instance of this class
     *
     */
    public CookieCutter() {}

    /**
     * Create a CookieCutter with the specified name. You
     * must then register this cutter if you want to look it up
     * by name
     *
     * @param name --This name can be used through getImpl() to broker
     * 				an instance of this class for given resource name.
     */
    public CookieCutter(String name) {
        this.name = name;
    }

    /**
     *
     * subclasses must have a notion of a name, id to support getImpl() usage.
     *
     * @return the name of this cutter
     */
    public String getName(){
        return name;
    }

    /**
     * Refuses any name already in the registry. A null name matches the default cutter, so it is
     * refused whenever a default exists.
     */
    public void setName(String name) throws CookieCutterException {
        CookieCutter cutter = null;
        try {
            cutter = getImpl(name);
        } catch (CookieCutterException e) {
            // no cutter registered under that name
            cutter = null;
        }
        if (cutter == null) {
            this.name = name;
        } else {
            throw new CookieCutterException("A registered cutter by that name already exists...remove it first.");
        }
    }

    public abstract String encode(String value) throws CookieCutterException;

    public abstract String decode(String value) throws CookieCutterException;

    private static class DefaultCookieCutter extends CookieCutter {
        private static final String DEFAULT_KEY = null;

        public DefaultCookieCutter(String name) {
            super(name);
        }

        public String encode(String value) throws CookieCutterException {
            try {
                // Any failure, unchecked ones included, comes back wrapped as
                // CookieCutterException.
                value = Base64.encode(value, DEFAULT_KEY);
                return value;
            } catch (Exception e) {
                throw new CookieCutterException("Unable to encode", e);
            }
        }

        public String decode(String value) throws CookieCutterException {
            try {
                value = Base64.decode(value, DEFAULT_KEY);
                return value;
            } catch (Exception e) {
                throw new CookieCutterException("Unable to decode", e);
            }
        }
    }

}
