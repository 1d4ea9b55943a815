package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CDSException;
import com.garderen.cds.client.beans.Cache;
import com.garderen.common.client.cfgdata.ConfigException;
import com.garderen.common.client.util.HTTPPost;
import com.garderen.common.client.util.VSecurityException;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Implementation for the <code> Cache </code> facet of the CDS.
 */
public class CacheImpl
{


    /**
     * Created eagerly when the class loads.
     */
    private static CacheImpl s_instance = new CacheImpl();

    /*
     * Singleton constructor.
     */
    private CacheImpl()
    {
    }


    /*
     * Get the singleton
     */
    public static CacheImpl getInstance()
    {
	return s_instance;
    }  


    // -------------------------------------------------------
    // Config methods
    // -------------------------------------------------------

    /**
     * Gets an enumeration of the available cache managers.
     *
     * @param strategy The request dispatch strategy.
     * @param constraints Any information to help select a cache manager.
     * @exception CDSException Thrown if the service implementation
     * cannot locate cache managers by the type of strategy, with or without
     * request information included.
     * 
     */
    public Enumeration getCacheManagers(int strategy, Hashtable constraints)
	throws CDSException 
    {      
	LocalConfigImpl config = LocalConfigImpl.getInstance();
	return config.getCacheManagers(strategy, constraints);
    }


    /**
     * Gets an enumeration of the available cache managers.
     *
     * @return An enumeration containing objects of CMD IPaddress/port.
     * @exception CDSException Thrown if the service implementation
     * cannot locate cache managers by the type of strategy, with or without
     * request information included.
     */
    public Enumeration getCacheManagers()
	throws CDSException 
    {      
	return getCacheManagers(Cache.ANY, null);
    }


    /**
     * Gets an enumeration of the local cache managers, built from the
     * CMDS configuration value.
     *
     * @return An enumeration containing objects of CMD IPaddress/port.
     */
    public Enumeration getLocalCacheManagers()
    {      
	// Braces are blanked, the ends trimmed, then each space turned into ':'. For example,
	// "{host 8080}" becomes "host:8080". Each host and port pair is one element, so
	// "{h1 80} {h2 81}" gives "h1:80" and "h2:81".
	LocalConfigImpl config = LocalConfigImpl.getInstance();
	String cmds = config.getConfigValue("$MYCDS$/CMDS");
	StringBuffer buffer = new StringBuffer(cmds);

	// first pass: remove { } characters
	for (int ii=0, size=buffer.length();
	     ii < size; ii++)
	{
	    switch(buffer.charAt(ii))
	    {
	        case '{':
	            buffer.setCharAt(ii, ' ');
		    break;
        	case '}':
	            buffer.setCharAt(ii, ' ');
		    break;
	    }
	}
	buffer = new StringBuffer(buffer.toString().trim());

	// Second pass:  replace <space> with :
	for (int size=buffer.length(),
	             ii = 0;
	     ii < size; ii++)
	{
	    switch(buffer.charAt(ii))
	    {
	        case ' ':
	            buffer.setCharAt(ii, ':');
		    break;
	    }
	}
    
	Vector managers = new Vector();
	StringTokenizer st = new StringTokenizer(buffer.toString(), ":");
	while (st.hasMoreTokens())
	    managers.add(st.nextToken() + (st.hasMoreTokens() ? ":" + st.nextToken() : ""));
	return managers.elements();
    }




    /**
     *
     * Clears a page from the document cache.
     *
     * @param paths The fully qualified path(s) to the pages to remove from the document cache.
     * @exception CDSException Thrown if a path is invalid or a clear request fails.
     */
    public void clearDocumentCache(String[] paths)
	throws CDSException, ConfigException, VSecurityException
    {

	clearDocumentCache( paths, null );
    }


    /**
     *
     * Clears a page from the document cache.
     *
     * A clear request is sent to each cache manager in the given
     * enumeration, or to the local cache managers if none is given.
     *
     * @param paths The fully qualified path(s) to the pages to remove from the document cache.
     * @param cacheManagers The enum containing all CMDS for the CDS
     * @exception CDSException Thrown if a path or a cache manager IPaddress/port is invalid, or a clear request fails.
     */
    public void clearDocumentCache(String[] paths, Enumeration cacheManagers)
	throws CDSException, ConfigException, VSecurityException
    {

	String v; 

	// Every path is checked before any request is sent, so one bad path sends nothing.
	for (int ii = 0; ii < paths.length; ii++)
	{
	    v=paths[ii];
	    if ( (!v.startsWith("/")) && (!v.startsWith("http://")) )
		throw new CDSException("invalid path: "+v);
	}

	String pathbody=null;

	// Paths are joined with '&' and then encoded as one templates value. Each '&' therefore
	// arrives as %26 inside a single parameter.
	for (int ii = 0; ii < paths.length; ii++)
	{
	    if (ii==0)
		pathbody = paths[ii];      
	    else
		pathbody += "&"+paths[ii];
	} //for

	// If no managers Enum is specified, use local CM Enum
	Enumeration e = (cacheManagers==null) ?  getLocalCacheManagers() : cacheManagers;
	// The first failing manager ends the loop with an exception, and managers after it are not
	// contacted.
	while (e.hasMoreElements()) 
	{
         	
	    String url = (String) e.nextElement();
	
	    // Request clear of document from cache.
	    try
	    {
		String fullurl = null;
		// in case this url is any of the various forms of url:
		//    http
		//    ://
              	// extract the IPaddress:port
	        int index = url.lastIndexOf('/');
	        if (index != -1)
			url = url.substring(index + 1);

		String host = null;
		String port = null;
	    	   
		//    host:port
		StringTokenizer st = new StringTokenizer(url, ":");

		// Only the first two ':'-separated tokens are used; anything after the port is ignored.
		if(st.hasMoreTokens())
			host = st.nextToken();
		if(st.hasMoreTokens())
			port = st.nextToken();
	    		
		if ((host == null) || (port == null))
			throw new CDSException("invalid url: "+url);

		int nport = 0;
		try
		{
		nport = Integer.parseInt(port);
		}
		catch (Exception f) 
		{ 
			throw new CDSException("invalid url: "+url, f);
		}

   		HTTPPost post = new HTTPPost(host, nport, "/");

		post.addHeader("Content-Type","application/x-www-form-urlencoded");
		String body = "templates="+URLEncoder.encode(pathbody);
		// escapedoid=1 is sent ahead of templates in the body.
		body = "escapedoid=1&"+body;

		post.setBody(body);
		int resp = post.send();

		// Any status other than 200 counts as failure.
		if (resp != 200)
			throw new CDSException("Failed clearDocumentCache request: "+post.getResponseCode()+
		 					": "+post.getResponseMessage());
           	}
           	catch (Exception ee) 
	   	{ 
			// This also rewraps the CDSExceptions thrown above, so the specific message is in the
			// cause.
			throw new CDSException("Failed clearDocumentCache request.", ee); 
           	}
        }
    }

}
