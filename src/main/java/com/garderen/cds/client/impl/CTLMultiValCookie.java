/*
 * Reads and writes a cookie that packs many named values into one string. create(Cookie)
 * URL-decodes the raw value, strips an optional "CTR(name):" prefix by decoding the rest with that
 * CookieCutter, and decodes it again. parseCookieValues then reads a 22-char header and
 * length-prefixed entries into a Hashtable, whose String values are swapped for CookieChip
 * objects. bake() runs the reverse: it writes each chip's first value as an entry, prepends a
 * header, optionally wraps the result with the current cutter, and URL-encodes it. A prototype
 * built in the static block is registered with MultiValCookie, and new instances come from its
 * create methods.
 */
package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CookieChip;
import com.garderen.cds.client.beans.CookieCutter;
import com.garderen.cds.client.beans.CookieCutterException;
import com.garderen.cds.client.beans.MultiValCookieException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

/*
 * A MultiValCookie for the CTLD.
 */
public class CTLMultiValCookie extends MultiValCookie
{
	/**
	 * Set by init(); calling init() also makes the JVM run the static block below if the class
	 * isn't initialized yet.
	 */
	private static boolean class_initialized = false;
	
	/**
	 * Header fields are written by parseCookieValues on the object doing the parse, which is the
	 * one whose create(Cookie) ran, not the cookie it returns.
	 */
	private int version;
	private int encoding_version;
	private String mod_time;
	/**
	 * Keeps its previous value when the header's checksum field is neither "0000" nor "0001".
	 */
	private int chksum;
	
	static 
	{
		// Any failure is swallowed, and then no prototype is registered for "ctlcookie".
		try
		{
			MultiValCookie prototype = 
				new CTLMultiValCookie("ctlcookie", null, false);
			MultiValCookie.registerMultiValCookie(prototype);
		}
		catch (Exception e)
		{ }
	}
	
	//
	// public methods:
	// 

	/*
	 * Returns a new instance of this class with the specified name.
	 */
	public MultiValCookie create(String name)
		throws MultiValCookieException
	{
		Hashtable hashtable = new Hashtable(5);	
		return new CTLMultiValCookie(name, hashtable, false);
	}

	/**
	 * Header layout by index: 0-2 version, 2-4 encoding version, 4-8 skipped, 8-18 modification
	 * time, 18-22 checksum; entries start at 22. Returns null if any substring or number parse
	 * throws.
	 */
	private Hashtable parseCookieValues(String v)
	{
		Hashtable parsed_values = null;
		try
		{
			char[] value_chars = v.toCharArray();

			version = Integer.parseInt(v.substring(0,2).trim());

			encoding_version = Integer.parseInt(v.substring(2,4).trim());

			mod_time = v.substring(8,18).trim();

			String chksum_string = v.substring(18,22).trim();
			if(chksum_string.equals("0000"))
				chksum = 0;
			else if(chksum_string.equals("0001"))
				chksum = 1;

			parsed_values = new Hashtable(5);

			int offset = 22;
			int keylen, vallen;

			// Each entry is 4 chars, then the key, then the value: char 0 is the key length, chars
			// 1 and 2 are the value length as high and low byte, and char 3 is skipped. For a
			// 5-char key and a 300-char value the chars are 5, 1, 44, so vallen = (1<<8)+44 = 300
			// and the next entry starts 309 chars on. The loop stops once fewer than 4 chars
			// remain.
			while(offset < v.length() - 3) {
				keylen = value_chars[offset];
				vallen = (value_chars[offset + 1] << 8) + value_chars[offset + 2];

				String key = v.substring(offset + 4, offset + 4 + keylen);
				String val = v.substring(offset + 4 + keylen,offset + 4 + keylen + vallen);

				parsed_values.put(key, val);

				offset += 4 + keylen + vallen;
			}
		}
		catch (Exception e) 
		{
			parsed_values = null;
		}

		return parsed_values;
	}

	/**
	 * Factory method for the MultiValCookie interface.
	 */
	public MultiValCookie create(Cookie cookie) 
	{
		String cutter_name = null;
		MultiValCookie new_cookie = null;

		String name = cookie.getName();
		String value = cookie.getValue();

		if (value != null)
		{
			try
			{
				
				// step 1: determine if the value is URL encoded. if it is,
				// decode it before attempting any cookie cutter operation
				// below.
				if (value.indexOf("%") != -1)
			            value = URLDecoder.decode(value);

				// extract cookie cutter name prefix
				if (value.startsWith("CTR("))
				{
					// For "CTR(abc):payload" this yields "abc"; with no ')' the substring throws
					// StringIndexOutOfBoundsException and create returns null.
					cutter_name = value.substring(4, value.indexOf(')'));
				}

				if (cutter_name != null) 
				{
					CookieCutter cutter = CookieCutter.getImpl(cutter_name);
					try
					{
						String encodedInternalValue = 
							value.substring(value.indexOf(':') + 1);
						// If the cutter's decode throws, the trace is printed and the
						// still-encoded value goes on to be parsed as is.
						value = cutter.decode(encodedInternalValue);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

				}
				
				// This second decode undoes the URLEncoder.encode that bake applies to the entry
				// body before it prepends the header.
				String decoded_value = URLDecoder.decode(value);				

				// parse values from cookie
				Hashtable parsed_values = parseCookieValues(decoded_value);
				
				// convert values from String objects to
				// CookieChip objects.
				Set entries = parsed_values.entrySet();	
				// If parseCookieValues returned null, entrySet throws and the catch blocks leave
				// the result null.
				Iterator iterator = entries.iterator();
			
				while (iterator.hasNext())
				{
					Map.Entry map_entry = (Map.Entry)iterator.next();
					String chip_value = (String)map_entry.getValue();
					String[] values = { chip_value };
					CookieChip chip = new CookieChip((String)map_entry.getKey(),
						values, cutter_name);
					// Writes through the entry, so parsed_values ends up holding CookieChip
					// objects, each wrapping one string plus the cutter name.
					map_entry.setValue(chip);
				}

				// create multi val cookie 
				new_cookie =
					new CTLMultiValCookie(name, parsed_values, false);
				// Recording the cutter lets bake wrap the value with the same cutter again.
				new_cookie.setCutter(cutter_name);

			}
			catch (CookieCutterException e) 
			{
				// Cookie cutter creation failed 
			}
			catch (StringIndexOutOfBoundsException e1) 
			{
				// Error deciphering cookie
			}
			catch (IllegalArgumentException e2) 
			{
			}
			catch (Exception e3)
			{
			}
		}

		// Null when the cookie has no value or any step above throws.
		return new_cookie;
	}

	//
	// protected methods: 
	//

	/*
	 * Constructor
	 */
	protected CTLMultiValCookie(String name, Hashtable hashtable,
		boolean bake)
		throws MultiValCookieException
	{
		super(name, hashtable, bake);
	}

	/*
	 * Constructor
	 */
	public CTLMultiValCookie(String name, Hashtable hashtable)
		throws MultiValCookieException
	{
		super(name, hashtable, true);
	}


	/**
	 * Uses the cookie's attributes to create a cookie value.
	 * 
	 * @throws MultiValCookieException
	 *             if an error occurred during the creation of the
	 *             cookie value.
	 */
	public String bake()
		 throws MultiValCookieException
	{	

		try
		{
			// step 1: retrieve the cookie's name-value pairs
			Set entries = super.hashtable.entrySet();

			// step 2: enumerate chips in cookie
			Iterator iterator = entries.iterator();
			// Chips are joined in Hashtable iteration order, which is unspecified; only values[0]
			// of each chip is written.
			String value = "";
			while (iterator.hasNext())
			{
				Map.Entry map_entry = (Map.Entry)iterator.next();
				String key = (String)map_entry.getKey();
				CookieChip chip = (CookieChip)map_entry.getValue();
				String[] values = chip.getValue();
				String wrapped_val = values[0];

				char[] entry = new char[4 + key.length() + wrapped_val.length()];

				entry[0] = (char)key.length();
				entry[1] = (char)(wrapped_val.length() >> 8);
				entry[2] = (char)(wrapped_val.length() &  255);
				// The parser skips this char.
				entry[3] = 's';

				int i;
				for (i = 0; i<key.length(); i++) 
					entry[i + 4] = key.charAt(i);

				for (i = 0; i<wrapped_val.length(); i++) 
					entry[i + 4 + key.length()] = wrapped_val.charAt(i);

				value+=new String(entry);
			}

			// With no chips, the header and cutter are skipped and the result is the empty string.
			if(value.length() != 0) {

				String version = "01";
				String encoding = "02";
				String firstKeyHead = "zz";
				String lastKeyHead = "!!";
				String modtime;
				String chksum;
				String zeros = "0000000000";
				long seconds = System.currentTimeMillis() / 1000;
				String seconds_string = Long.toString(seconds);
				// Left-pads epoch seconds to 10 digits, so "12345" becomes "0000012345", filling
				// header chars 8-18.
				modtime = zeros.substring(0, 10 - seconds_string.length()) + seconds_string;
				if(this.checksum(value) == 0)
					chksum = "0000";
				else
					chksum = "0001";

				// 2+2+2+2+10+4 = 22 chars, matching the offset where parseCookieValues starts
				// reading entries.
				String value_header = version + encoding + firstKeyHead +
					lastKeyHead + modtime + chksum;

				// Only the entries are encoded, not the header, so the header offsets stay fixed
				// for the parser.
				value = URLEncoder.encode(value);

				value = value_header + value;			

				if (super.current_cutter != null)
				{
					CookieCutter cutter = 
						CookieCutter.getImpl(super.current_cutter);
					value = "CTR(" + cutter.getName() + "):" +
						cutter.encode(value);
				}

			}
			
			// This outer encoding pairs with the '%' check in create(Cookie).
			value = URLEncoder.encode(value);
			return value;
		}
		catch (Exception e)
		{
			throw new MultiValCookieException("Unable to bake cookie", e);
		}
	}


	/**
	 * Computes the checksum flag of a value: 0 or 1.
	 */
	private int checksum(String v) {

		// Each step adds the char, keeps bit 15, shifts left, then collapses the result to 0 or 1.
		// For "a" the sum 97 becomes 194 and then 1, and any later char keeps it 1, so only a
		// value made wholly of zero chars gives 0.
		int chksum = 0;
		if(v == null || v.length() == 0)
			return chksum;
		for(int i = 0; i < v.length(); i++) {
			chksum += v.charAt(i);
			chksum = (chksum & 0x8000) | (chksum << 1);
			if(chksum != 0)
				chksum = 1;
			else
				chksum = 0;
		}
		return chksum;
	}

	
	/**
	 * Marks the class as initialized.
	 */
	public static synchronized void init()
	{
		if (!class_initialized)
		{
			class_initialized = true;
		}
	}
}
