package com.garderen.cds.client.beans;

import java.util.Hashtable;

/**
 * This interface must be implemented for classes that are used to pack
 * or unpack an iContent Content ID.
 *
 */
public interface IContentIdPacker {

    public String packAsString(String id);

    /**
     * Takes the id parts as a Hashtable but still returns the packed id as a String.
     */
    public String packAsHashtable(Hashtable hashtable);

    public String unpackAsString(String packed_id);

    public Hashtable unpackAsHashtable(String packed_id);

}
