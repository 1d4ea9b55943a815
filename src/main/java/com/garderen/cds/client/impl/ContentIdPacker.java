package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.IContentIdPacker;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpUtils;

/**
 * Serializes and de-serializes Content Ids to and from strings.
 * 
 */
public class ContentIdPacker
	implements IContentIdPacker
{

	/**
	 * Packs a content id into a string.
	 * 
	 * @param contentId
	 *            the object to serialize.
	 * @return a string that represents the content id.
	 */
	public String packAsString(String contentId)
	{
	  // null passes through as null, and an encoding failure also returns null.
	  if (contentId != null)
	  {
		try
		{
	      // URL encode the value
	      contentId = URLEncoder.encode(contentId);
		}
		catch (Exception e)
		{
		  contentId = null;
		}
	  }
	  
	  return contentId;
	}
	
	/**
	 * Packs a content id into a string.
	 * 
	 * @param contentId
	 *            the object to serialize.
	 * @return a string that represents the content id.
	 */
	public String packAsHashtable(Hashtable contentId)
	{
	  StringBuffer buffer = new StringBuffer();
	  
	  Set entries = contentId.entrySet();
	  
	  Iterator iterator = entries.iterator();
	  
	  while (iterator.hasNext())
	  {
	    Map.Entry map_entry = (Map.Entry)iterator.next();
	    
	    if (buffer.length() != 0)
	      buffer.append("&");
	    
	    // Each key and value is encoded before they are joined as key=value&..., so a '&' or '='
	    // inside either survives unpacking. The order follows Hashtable iteration and is unspecified.
	    buffer.append(URLEncoder.encode((String)map_entry.getKey()));
	    buffer.append("=");
	    buffer.append(URLEncoder.encode(String.valueOf(map_entry.getValue())));
	  }
	  
	  // One encoding covers the whole string, so the result holds no raw '&' or '='.
	  return URLEncoder.encode(buffer.toString());
	}

	/**
	 * Un-packs a content id from a string.
	 * 
	 * @param contentId
	 *            String to de-serialize.
	 * @return a string representing the content id.
	 */
	public String unpackAsString(String contentId)
	{
	  if (contentId != null)
	  {
		try
		{
		  // URL decode the string
		  contentId = URLDecoder.decode(contentId);
		}
		catch (Exception e)
		{
		  contentId = null;
		}
	  }
	  
	  return contentId;
	}
	
	/**
	 * Un-packs a content id from a string.
	 * 
	 * @param contentId
	 *            String to de-serialize.
	 * @return a hashtable representing the content id.
	 */
	public Hashtable unpackAsHashtable(String contentId)
	{
	  Hashtable parsed_values = null;
	  
	  if (contentId != null)
	  {
		// If decoding fails, the raw string is kept and parsing still runs.
		try
		{
		  // URL decode the string
		  contentId = URLDecoder.decode(contentId);
		}
		catch	(Exception e)
		{}
		
		try
		{
		  // Values come back as String[] arrays, not Strings. A malformed string gives null.
		  parsed_values = HttpUtils.parseQueryString(contentId);
		}
		catch (IllegalArgumentException iae)
		{
		  parsed_values = null;
		}
	  }
	  
	  return parsed_values;
	}
}
