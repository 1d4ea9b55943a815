/*
 * Models a cookie holding several named values, each stored as a CookieChip in a table keyed by
 * chip name. Subclasses register a prototype instance, and the static create and fromCookie
 * methods pick a prototype and ask it to build a new cookie. The cookie's string value is always
 * derived: every chip change calls the subclass's bake and stores the result through the
 * superclass setter. The single-string setValue throws, so values are set by name.
 */
package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CookieChip;
import com.garderen.cds.client.beans.MultiValCookieException;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.Cookie;

///////////////////////////////////////////////////////////////////////////////////////////////
//
// Object to manage cookies that can maintain multiple values.
////////////////////////////////////////////////////////////////////////////////////////////
public abstract class MultiValCookie extends javax.servlet.http.Cookie
{

  // -------------------------------------- Multi-value cookie stuff -----------------------------------
  // static members to manage "dispatch" table
  private static int registered_cookie_types = 0;
  /**
   * The vector keeps registration order for fromCookie, and the table maps a full class name to
   * its prototype for create. Registering a class twice adds it twice to the vector, but the table
   * keeps only the latest.
   */
  private static java.util.Vector dispatcher = new java.util.Vector(10);
  private static java.util.Hashtable dispatch_table = new java.util.Hashtable(10);

  // accessible protected attributes
  protected java.util.Hashtable hashtable;

  // Register a multi-value cookie created by some subclass. Entry points into
  // the multy-value cookie code.
  public synchronized static void registerMultiValCookie(MultiValCookie cookie)
  {
    dispatcher.addElement(cookie);
    // Kept equal to the vector size and used as the loop bound in fromCookie.
    registered_cookie_types = dispatcher.size();
    dispatch_table.put(cookie.getClass().getName(), cookie);
  }

  public static MultiValCookie create(String type, String name)
    throws MultiValCookieException
  {
      MultiValCookie new_cookie = null;

      // type must be the full class name of a registered subclass, as returned by
      // getClass().getName().
      MultiValCookie creator = (MultiValCookie) dispatch_table.get(type);
      if (creator != null)
      {
        new_cookie = creator.create(name);
      }
      else
      { // error
        throw new MultiValCookieException("Cookie type not registered.");
      }

      return new_cookie;
   }

   public static MultiValCookie fromCookie(Cookie cookie)
     throws MultiValCookieException
   {
     MultiValCookie new_cookie = null;

     // Prototypes are tried in registration order and the first non-null result wins. With none
     // registered, the loop does nothing and the call throws.
     for (int i = 0; i < registered_cookie_types && new_cookie == null; i++)
     {
        MultiValCookie creator = (MultiValCookie) dispatcher.elementAt(i);
        new_cookie = creator.create(cookie);
     }

     if (new_cookie == null)
       throw new MultiValCookieException("Cannot create from cookie");

     return new_cookie;
   }

  // *** must override these ***
  protected abstract MultiValCookie create(String name)
      throws MultiValCookieException;
  protected abstract MultiValCookie create(Cookie cookie);

  // --------------------------------------------------------------------------------------------------------

  // flattenizer to compile the multi-value cookie into a String
  protected abstract String bake() throws MultiValCookieException;

   // Protected constructor called by a subclass
  protected String current_cutter = "64-1";

  /**
   * The given table is held, not copied, and becomes the chip store. The cookie value stays null
   * unless bake is true. bake runs before the subclass constructor body, so it must not rely on
   * fields that body sets.
   */
  protected MultiValCookie(String name, java.util.Hashtable values,
                           boolean bake) throws MultiValCookieException
  {
    super(name, null);
    hashtable = values;


    if (bake)
    {
      String value = bake();

      // the overridden setValue(String) throws, so set the value on the superclass
      super.setValue(value);
    }
  }

  /**
   * Affects only chips created later by setValue(name, ...); chips already stored keep their
   * cutter.
   */
  public void setCutter(String cutterName)
  {
    current_cutter = cutterName;
  }

  public void setValue(String value) throws RuntimeException
  {
    throw new RuntimeException("This method overriden...");
  }

  public void setValue(String name, String value)
    throws MultiValCookieException
  {
    // stuff the value into a String array subscript 0
    String [] value_as_array = new String[1];
    value_as_array[0] = value;

    // call the array variant of setValue
    setValue(name, value_as_array);
  }

  public void setValue(String name, String[] value)
    throws MultiValCookieException
  {
    CookieChip chip = new CookieChip(name, value, current_cutter);
    setChip(chip);
  }

  /**
   * Any chip with the same key is replaced and the whole cookie is baked again. If bake throws,
   * the chip is already stored but the cookie value is unchanged.
   */
  public void setChip(CookieChip chip) throws MultiValCookieException
  {
    hashtable.put(chip.getKey(), chip);
    String value = bake();
    super.setValue(value);
  }

  public String getValue()
  {
    return super.getValue();
  }

  /**
   * Returns null when no chip has this key.
   */
  public String[] getValue(String key)
  {
    String [] retval = null;

    // get the chip from the hash table
    CookieChip chip = (CookieChip) hashtable.get(key);

    if (chip != null)
    {
        retval = chip.getValue();
    }

    return retval;
  }

  public java.util.Enumeration getValues()
  {
      // Yields CookieChip objects, not strings; null when there is no table.
      return (hashtable != null) ? hashtable.elements() : null;
  }

  /**
   * Returns null when there is no table; the iterator yields chips and does not support remove.
   */
  public Iterator iterator()
  {
     ChipIterator iterator = null;

     if (hashtable != null)
     {
        Set entry_set = hashtable.entrySet();
        if (entry_set != null)
        {
           iterator = new ChipIterator(entry_set.iterator());
        }
     }
     return iterator;
  }

  /**
   * Turns an iterator over table entries into one that returns only each entry's value.
   */
  private static class ChipIterator implements Iterator
  {
     Iterator i = null;
     ChipIterator(Iterator i) { this.i = i; }
     public boolean hasNext() { return i.hasNext();}
     public Object next() throws NoSuchElementException
     {
       Map.Entry entry = (Map.Entry)i.next();
       return  entry.getValue(); // CookieChip present
     }
     public void remove() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
  }


}  // end class
