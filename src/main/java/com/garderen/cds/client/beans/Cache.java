package com.garderen.cds.client.beans;

import com.garderen.cds.client.impl.CacheImpl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class allows the programmer to clear document caches of cache managers
 * explicitly.
 */
public class Cache
{
	/** CacheImpl connection class */
	CacheImpl m_impl = CacheImpl.getInstance();

	/** Constant to union filters */
	public static final int ANY = 0;
	/** Constant to intersect filters */
	public static final int ALL = 1;

	/**
	 * Get CDS connections.
	 *
	 * @return The list of CDS connections in an Enumeration.
	 *
	 * @exception com.garderen.cds.client.beans.CDSException Thrown if
	 *            an error occured that prevented the cache manager
	 *            list from being retrieved.
	 */
	public Enumeration getCacheManagers() throws CDSException
	{
		return m_impl.getCacheManagers();
	}

	/**
	 * Get cache manangers of a particular type.
	 *
	 * @param option "All" to get all CacheIds.
	 * "Development" to get development CacheIds.
	 * "Live" to get live CacheIds.
	 *
	 * @return The list of CacheIds in an Enumeration.
	 *
	 * @exception com.garderen.cds.client.beans.CDSException Thrown if
	 *            an error occured that prevented the cache manager
	 *            list from being retrieved.
	 */
	public Enumeration getCacheManagers(String option) throws CDSException
	{
		if (!option.equals("All") && !option.equals("Development") && !option.equals("Live"))
			throw new CDSException(
				"getCacheManagers(String option): '"
					+ option
					+ "' is not one of 'All', 'Development' and 'Live'.");

		java.util.Hashtable constraints = null;
		if (!option.equals("All"))
		{
			constraints = new java.util.Hashtable();
			constraints.put("/CONFIG_TYPE", option);
		}
		return getCacheManagers(ANY, constraints);
	}

	/**
	 * Get the information from the cache managers of this CDS.
	 *
	 * @param strategy Either Cache.ANY or Cache.ALL.
	 * @param constraints The contraints the CacheIds must satisfy.
	 *
	 * @return The list of CacheIds in an Enumeration.
	 *
	 * @exception com.garderen.cds.client.beans.CDSException Thrown if
	 *            an error occured that prevented the cache manager
	 *            list from being retrieved.
	 */
	public Enumeration getCacheManagers(int strategy, Hashtable constraints) throws CDSException
	{
		return m_impl.getCacheManagers(strategy, constraints);
	}

	/**
	 * Get the information representing only the cache managers in this CDS.
	 *
	 * @return The list of CacheIds for the ACS in an Enumeration.
	 */
	public Enumeration getLocalCacheManagers()
	{
		return m_impl.getLocalCacheManagers();
	}

	/**
	 * Clear the document cache of the cache managers.
	 *
	 * @param docIds The DocIds that define the cache to clear.
	 *
	 * @exception com.garderen.cds.client.beans.CDSException Thrown if
	 *            an error occured that prevented the cache from
	 *            being cleared.
	 * @exception com.garderen.common.client.cfgdata.ConfigException Thrown
	 *            if the table name variable is not defined in the config.
	 * @exception com.garderen.common.client.util.VSecurityException Thrown
	 *            if a security error occured that prevented the key
	 *            from being generated properly.
	 */
	public void clearDocumentCache(String[] docIds)
		throws com.garderen.cds.client.beans.CDSException, com.garderen.common.client.cfgdata.ConfigException,
		 com.garderen.common.client.util.VSecurityException
	{
		try
		{
			m_impl.clearDocumentCache(docIds);
		}
		catch (com.garderen.common.client.cfgdata.ConfigException e)
		{
			throw new com.garderen.cds.client.beans.CDSException(e.getLocalizedMessage());
		}
		catch (com.garderen.common.client.util.VSecurityException e)
		{
			throw new com.garderen.cds.client.beans.CDSException(e.getLocalizedMessage());
		}
	}

	/**
	 * Clear the document cache of the specified cache managers.
	 *
	 * @param docIds The DocIds that define the cache to clear.
	 * @param cacheManagers The list of CacheIds for the ACSs to
	 * clear.
	 *
	 * @exception com.garderen.cds.client.beans.CDSException Thrown if
	 *            an error occured that prevented the cache from
	 *            being cleared.
	 * @exception com.garderen.common.client.cfgdata.ConfigException Thrown
	 *            if the table name variable is not defined in the config.
	 * @exception com.garderen.common.client.util.VSecurityException Thrown
	 *            if a security error occured that prevented the key
	 *            from being generated properly.
	 */
	public void clearDocumentCache(String[] docIds, Enumeration cacheManagers)
		throws com.garderen.cds.client.beans.CDSException, com.garderen.common.client.cfgdata.ConfigException,
		 com.garderen.common.client.util.VSecurityException
	{
		try
		{
			m_impl.clearDocumentCache(docIds, cacheManagers);
		}
		catch (com.garderen.common.client.cfgdata.ConfigException e)
		{
			throw new com.garderen.cds.client.beans.CDSException(e.getLocalizedMessage());
		}
		catch (com.garderen.common.client.util.VSecurityException e)
		{
			throw new com.garderen.cds.client.beans.CDSException(e.getLocalizedMessage());
		}
	}
}

// end of file
