package com.garderen.cds.client.impl;

import com.garderen.cds.client.beans.CookieChip;
import com.garderen.cds.client.beans.MultiValCookieException;
import com.garderen.common.client.util.VignettePageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/*
 * A MultiValCookie whose chips are kept in the visitor database, table
 * $MYOMS$/omd/VISITOR_DB_TABLE, under the visitor id and the cookie's name. The cookie itself
 * carries only the visitor id.
 */
public class VMultiValCookie extends MultiValCookie
{
	private static boolean class_initialized = false;

	/**
	 * Registers a prototype when the class loads, as CTLMultiValCookie does.
	 */
	static
	{
		try
		{
			MultiValCookie.registerMultiValCookie(new VMultiValCookie("visitorcookie", null, false));
		}
		catch (Exception e)
		{ }
	}

	protected VMultiValCookie(String name, Hashtable hashtable, boolean bake)
		throws MultiValCookieException
	{
		super(name, hashtable, bake);
	}

	public MultiValCookie create(String name) throws MultiValCookieException
	{
		return new VMultiValCookie(name, new Hashtable(5), false);
	}

	/**
	 * Reads back the chips stored for the visitor named by the cookie's value under the cookie's
	 * name. Returns null when none are stored or they cannot be read.
	 */
	public MultiValCookie create(Cookie cookie)
	{
		if (cookie.getValue() == null) return null;
		DBConnectionManager connMgr = null;
		Connection con = null;
		try
		{
			connMgr = DBConnectionManager.getInstance();
			con = connMgr.getConnection("visitor");
			PreparedStatement stmt = con.prepareStatement("SELECT chip_key, chip_value FROM " + table()
				+ " WHERE visitor_id = ? AND cookie_name = ? ORDER BY chip_key, value_index");
			stmt.setString(1, cookie.getValue());
			stmt.setString(2, cookie.getName());
			ResultSet rs = stmt.executeQuery();
			Hashtable values = new Hashtable(5);
			while (rs.next())
			{
				List list = (List) values.get(rs.getString(1));
				if (list == null) values.put(rs.getString(1), list = new ArrayList());
				list.add(rs.getString(2));
			}
			stmt.close();
			if (values.isEmpty()) return null;

			Hashtable chips = new Hashtable(5);
			for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) i.next();
				String[] chipValues = (String[]) ((List) entry.getValue()).toArray(new String[0]);
				chips.put(entry.getKey(), new CookieChip((String) entry.getKey(), chipValues, null));
			}
			return new VMultiValCookie(cookie.getName(), chips, false);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (con != null) connMgr.freeConnection("visitor", con);
		}
	}

	/**
	 * Stores every value of every chip, in order, for the visitor of the x-vgn-visitor-id header,
	 * replacing what was stored for this cookie before.
	 *
	 * @return the visitor id, the cookie's value
	 */
	public String bake() throws MultiValCookieException
	{
		HttpServletRequest request = VignettePageContext.getRequest();
		String visitorId = (request == null) ? null : request.getHeader(PluginHeader.X_VGN_VISITOR_ID);
		if (visitorId == null || visitorId.length() == 0)
			throw new MultiValCookieException("No visitor id: the " + PluginHeader.X_VGN_VISITOR_ID + " header is missing.");

		DBConnectionManager connMgr = DBConnectionManager.getInstance();
		Connection con = null;
		try
		{
			con = connMgr.getConnection("visitor");
			con.setAutoCommit(false);
			try
			{
				PreparedStatement stmt = con.prepareStatement("DELETE FROM " + table() + " WHERE visitor_id = ? AND cookie_name = ?");
				stmt.setString(1, visitorId);
				stmt.setString(2, getName());
				stmt.executeUpdate();
				stmt.close();

				stmt = con.prepareStatement("INSERT INTO " + table()
					+ " (visitor_id, cookie_name, chip_key, value_index, chip_value) VALUES (?, ?, ?, ?, ?)");
				for (Iterator i = hashtable.values().iterator(); i.hasNext(); )
				{
					CookieChip chip = (CookieChip) i.next();
					String[] values = chip.getValue();
					for (int v = 0; v < values.length; v++)
					{
						stmt.setString(1, visitorId);
						stmt.setString(2, getName());
						stmt.setString(3, chip.getKey());
						stmt.setInt(4, v);
						stmt.setString(5, values[v]);
						stmt.executeUpdate();
					}
				}
				stmt.close();
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
			finally
			{
				con.setAutoCommit(true);
			}
			return visitorId;
		}
		catch (SQLException e)
		{
			throw new MultiValCookieException("Unable to store the visitor cookie " + getName(), e);
		}
		finally
		{
			if (con != null) connMgr.freeConnection("visitor", con);
		}
	}

	private static String table()
	{
		return LocalConfigImpl.getInstance().getConfigValue(CfgVarConstants.VISITOR_DB_TABLE);
	}

	/**
	 * Marks the class as initialized.
	 */
	public static synchronized void init()
	{
		// Calling init forces class initialization, which runs the static registration above.
		if (!class_initialized)
		{
			class_initialized = true;
		}
	}
}
