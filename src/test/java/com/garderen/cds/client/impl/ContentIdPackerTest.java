/*
 * Checks that ContentIdPacker turns a plain string, or a Hashtable of names to values, into a
 * packed string and back again without loss.
 */
package com.garderen.cds.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Content ids. */
class ContentIdPackerTest {
    private final ContentIdPacker packer = new ContentIdPacker();

    @Test
    void stringRoundTrip() {
        String packed = packer.packAsString("news/a b&c");
        // The expected packed form is URL form encoding: '/' becomes %2F, a space becomes '+', and
        // '&' becomes %26.
        assertEquals("news%2Fa+b%26c", packed);
        assertEquals("news/a b&c", packer.unpackAsString(packed));
        // A null id packs to null instead of throwing.
        assertNull(packer.packAsString(null));
    }

    @Test
    void hashtableRoundTrip() {
        Hashtable<String, String> id = new Hashtable<>();
        id.put("table", "articles");
        id.put("id", "7");
        Hashtable unpacked = packer.unpackAsHashtable(packer.packAsHashtable(id));
        // Unpacking gives each key a String array, here of one element, so the test casts each
        // value and compares arrays.
        assertArrayEquals(new String[] {"articles"}, (String[]) unpacked.get("table"));
        assertArrayEquals(new String[] {"7"}, (String[]) unpacked.get("id"));

        Hashtable<String, String> special = new Hashtable<>();
        // These values hold '&', '+' and '=' and must still come back unchanged after the round
        // trip.
        special.put("q", "tea&cake");
        special.put("sum", "1+1=2");
        unpacked = packer.unpackAsHashtable(packer.packAsHashtable(special));
        assertArrayEquals(new String[] {"tea&cake"}, (String[]) unpacked.get("q"));
        assertArrayEquals(new String[] {"1+1=2"}, (String[]) unpacked.get("sum"));
    }
}
