package com.garderen.cds.client.beans;

import com.garderen.cds.client.impl.ConnMgrResultSet;
import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class allows the programmer to filter by status, version, and
 * database the content returned by the database for those custom columns which
 * have content filtering enabled.
 */
public class ContentFilter
{
	/** Access the config */
	private LocalConfigImpl config = null;

	/** Util Access the config */
	private DBUtil dbUtil = null;

	/** Flag to filter by live data */
	private boolean actLive;

	// Indicates if this is a "live" CDS
	private boolean isLiveCDS = true;

	/**
	 * Constructor sets the cds flag with the config type.
	 */
	public ContentFilter()
	{
		config = LocalConfigImpl.getInstance();
		dbUtil = new DBUtil(config);
		String configType = config.getConfigValue("$MYCDS$/CONFIG_TYPE");
		isLiveCDS =
				(configType == null)
					|| !configType.equals("Development");
	}

	/**
	 * Set a flag that indicates that actlive (access control) is in effect.
	 * This is used in addition to confg type in determining what data to
	 * return. The default is "false" (not take actlive into consideratiion).
	 *
	 * @param act "true" to consider actlive.
	 */
	public void setActLive(boolean act)
	{
		actLive = act;
	}

	/**
	 * Indicates if actlive is in effect.  "True" indicates that actlive (access control) 
	 * is in effect.  This is used in addition to confg type in determining 
	 * what data to return. 
	 *
	 * @return "True" indicates actlive.  "False" indicates actlive is not 
	 * taken into consideration (the default).
	 *
	 */
	public boolean isActLive()
	{
		return actLive;
	}
	/**
	 * Modifies a SQL statement by using the state of the cross table.
	 * by adding a filter to a keyColName to check if the Live
	 * version of the rows in tableName are selected by the
	 * sql statement. By default this function uses the user's cds
	 * database name and database server.
	 *
	 * @param sql the SQL statement to be modified.
	 * @param keyColName the column containing the RecordID.
	 * @param tableName Name of the table that the rows are from.
	 */
	public String modifySQLByStatus(String sql, String keyColName, String tableName) throws SQLException
	{
		return modifySQLByStatus (sql, keyColName, tableName, null, null);
	}

	/**
	 * Modifies a SQL statement by using the state of the cross table.
	 * by adding a filter to a keyColName to check if the Live
	 * version of the rows in tableName are selected by the
	 * sql statement. By default this function uses the user's cds
	 * database server.
	 *
	 * @param keyColName the column containing the RecordID.
	 * @param tableName Name of the table that the rows are from.
	 * @param dbName the database name.
	 */
	public String modifySQLByStatus(String sql, String keyColName, String tableName, String dbName) throws SQLException
	{
		return modifySQLByStatus (sql, keyColName, tableName, dbName, null);
	}

	/**
	 * Modifies a SQL statement by using the state of the cross table.
	 * by adding a filter to a keyColName to check if the Live
	 * version of the rows in tableName are selected by the
	 * sql statement.
	 *
	 * @param keyColName the column containing the RecordID.
	 * @param tableName Name of the table that the rows are from.
	 * @param dbName the database name.
	 * @param dbServer the database server.
	 */
	public String modifySQLByStatus(String sql, String keyColName, String tableName, String dbName, String dbServer) throws SQLException
	{
		String sDbKeyColumn = null;
        String sDbType = config.getConfigValue("$MYCDS$/ape/pg/CONTENT_DB_TYPE");

		// check what db type you are dealing with (oracle, MSSQL or Sybase) 
		if (sDbType.compareTo("MSSqlServer") == 0 || sDbType.compareTo("Sybase") == 0)
        {
			sDbKeyColumn = "convert(char,";
		}
        else if (sDbType.compareTo("Oracle") == 0)
        {
			sDbKeyColumn = "to_char(";
		}
        else
        {
			sDbKeyColumn = "char(";
		}
	
		sDbKeyColumn = sDbKeyColumn + keyColName + ")";
		
		String liveRecordIDsSql = sqlToGetLiveRecordIDs(tableName, dbName, dbServer);
		StringBuffer sFilter = new StringBuffer();
		if (sDbType.compareTo("Sybase") == 0)
		{
			sFilter.append("(" + sDbKeyColumn + " in (" + liveRecordIDsSql + "))");
		} 
		else
		{
			sFilter.append("(exists (" + liveRecordIDsSql + " AND vgnci.RecordID = " + sDbKeyColumn + "))");
		}

		return insertFilter(sql, sFilter.toString());
	}

	/**
	 * Similar to modifySQLByStatus (string, string, string) except it will
	 * return a ResultSet containing the cr table's RecordID of rows in
	 * whose to Live state. By default this function uses the user's cds
	 * database name and database server.
	 *
	 * @param tableName Name of the cr table (GUID is implied).
	 */
	public ResultSet getLiveRecordIDs(String tableName)  throws SQLException
	{
		return getLiveRecordIDs(tableName, null, null);
	}

	/**
	 * Similar to modifySQLByStatus (string, string, string, sring, sring) except it will
	 * return a ResultSet containing the cr table's RecordID of rows in
	 * whose to Live state. 
	 *
	 * @param tableName Name of the cr table (GUID is implied).
	 * @param dbName the database name.
	 * @param dbServer the database server.
	 */
	public ResultSet getLiveRecordIDs(String tableName, String dbName, String dbServer)  throws SQLException
	{
		String sql = sqlToGetLiveRecordIDs(tableName, dbName,dbServer);
		sql = sql + " ORDER BY vgnci.RecordID";
		DBConnectionManager connMgr = DBConnectionManager.getInstance();
		Connection conn = connMgr.getConnection("system");
		Statement stmt = null;
	
		try
		{
			stmt = conn.createStatement();
			return new ConnMgrResultSet(connMgr,
							"system", conn, stmt, stmt.executeQuery(sql));
		}
		catch(SQLException e)
		{
			if (stmt != null) stmt.close();
			if (connMgr != null && conn != null) connMgr.freeConnection("system",conn);
			throw new SQLException(e.getMessage() + " parameters: " + tableName + ", " + dbName + ", " + dbServer);
		}
	}
	/**
	 * Generates sql needed to filter rows by table status.
	 *
	 * @param tableName Name of the cr table (GUID is implied).
	 */
	private String sqlToGetLiveRecordIDs(String tableName, String dbName, String dbServer) throws SQLException
	{
		String sDbName =  dbName;

		if (sDbName == null)
        {
			String sDbType =  config.getConfigValue("$MYCDS$/ape/pg/CONTENT_DB_TYPE");
			if (config.getContentDBName() != null && config.getContentDBName().length() != 0)
			{
				sDbName = config.getContentDBName();
			}
            else
            {
				if (sDbType.equals("Oracle"))
				{
					sDbName =  config.getConfigValue("$MYCDS$/ape/pg/CONTENT_DB_SID");
				}
			}	
			if (sDbName == null) throw new SQLException("Unable to retrieve db name from config");
		}

		String sDbServer = dbServer;
		
		if (sDbServer == null)
		{
			sDbServer = config.getContentDBServerName();
			if (sDbServer == null || sDbServer.length() == 0) throw new SQLException("Unable to retrieve db server from config");
		}		

		StringBuffer sql = new StringBuffer("SELECT ");

		// get the user table name of vgn_ci
		String sTemp = dbUtil.sysUserTableName("vgn_ci");
		sql.append("vgnci.RecordID FROM " + sTemp);

		sql.append(" vgnci WHERE vgnci.Type = 'Record' ");
		
		if (actLive || isLiveCDS)
		{
			sql.append(" AND vgnci.State = 'Live'");
		}
		
		sql.append(" AND vgnci.NameOfTable = '" + quoteLiteral(tableName) + "' AND vgnci.DatabaseServer = '");
		sql.append(quoteLiteral(sDbServer) + "' AND vgnci.DatabaseName = '" + quoteLiteral(sDbName) + "'");		
		
		return sql.toString();
	}
	
	/**
	 * Modifies a SQL statement by using the version of the cr tables
	 * refered to in the sql statement.
	 *
	 * @param sql the SQL statement to be modified.
	 * @param version the version tag for which the rows are required
	 * @param tableNames Vector of table names.
	 */
	public String modifySQLByVersion(String sql, String version, Vector tableNames) throws SQLException
	{

		String[] tables = new String[tableNames.size()];
		int count = 0;
		Enumeration tableEnum = tableNames.elements();
		while (tableEnum.hasMoreElements()) 
		{
    		tables[count] = (String) tableEnum.nextElement();
    		count++;			
		}
		
		return modifySQLByVersion(sql, version, tables);
	}

	/**
	 * Modifies a SQL statement by using the version of the cr tables
	 * refered to in the sql statement.
	 *
	 * @param sql the SQL statement to be modified.
	 * @param version the version tag for which the rows are required
	 * @param tableName table name.
	 */
	public String modifySQLByVersion(String sql, String version, String tableName) throws SQLException
	{
		String[] tableNames = new String[1];
		tableNames[0] = tableName;
		return modifySQLByVersion(sql, version, tableNames);
	}

	/**
	 * Modifies a SQL statement by using the version of the cr tables
	 * refered to in the sql statement.
	 *
	 * @param sql the SQL statement to be modified.
	 * @param version the version tag for which the rows are required
	 * @param tableNames the table names.
	 */
	public String modifySQLByVersion(String sql, String version, String[] tableNames) throws SQLException
	{
		String retSQL = "";
		String sTable = "";
		if (sql.length()==0 || version.length()==0 || tableNames.length==0)
			throw new SQLException("Invalid parameters for sql, version, tableNames");

		//check whether to filter by version tag or version number
		boolean bFilterByNumber = false;
																											
		Vector newSQL = new Vector();
		Vector tokens = new Vector();
		Vector parsedTables = new Vector();
		Vector shadowTableVars = new Vector();
		//first split the statement into tokens
		StringTokenizer nextsql = new StringTokenizer(sql);

		while (nextsql.hasMoreTokens())
		{
			String tk = nextsql.nextToken();
			newSQL.add(tk);
			tokens.add(tk);
		}

		while (newSQL.size() > 0)
		{
			//find the SELECT/FROM/WHERE clauses
			//kick out if no from
			int selectpos = -1, wherepos = -1, frompos = -1, nextkeypos = tokens.size();
			boolean bFoundUnion = false, bFoundKey = false, bFoundTable = false;
			int vdbHandle = -1;
			//find the clause positions
			for (int i = 0; i < tokens.size(); i ++)
			{
				String key = (String)tokens.get(i);
				key = key.toUpperCase();

				if (key.compareTo("SELECT")==0)
				{
					selectpos = i;
				}
				else if (key.compareTo("FROM")==0)
				{
					frompos = i;
				}
				else if (key.compareTo("WHERE")==0)
				{
					wherepos = i;
				}
				else if (key.compareTo("GROUP")==0 && !bFoundKey)
				{
					nextkeypos = i;
					bFoundKey = true;
				}
				else if (key.compareTo("ORDER")==0 && !bFoundKey)
				{
					nextkeypos = i;
					bFoundKey = true;
				}
				else if (key.compareTo("HAVING")==0 && !bFoundKey)
				{
					nextkeypos = i;
					bFoundKey = true;
				}
				else if (key.compareTo("UNION")==0)
				{
					bFoundUnion = true;
					//delete from tokens the words up to and including the union
					for (int j = 0; j < i+1; j++)
					{
						tokens.remove(0);
					}
					//delete from newSQL items after the union
					while (newSQL.size() > i + 1)
					{
						newSQL.remove(i+1);
					}

					//we've found a union, so break
					if (!bFoundKey) nextkeypos = i;
					break;
				}
			}

			//if we couldn't find the select or the from, error
			if (selectpos == -1 || frompos == -1)
				throw new SQLException("SELECT or FROM missing from sql clause");

			//without a where clause the table list ends at the next keyword
			if (wherepos == -1)
				parseTables(newSQL, frompos+1, nextkeypos-1, parsedTables);
			else
				parseTables(newSQL, frompos+1, wherepos-1, parsedTables);

			 // now replace the table names with the names of their version tables
			for (int j = 0; j < tableNames.length; j++)
			{
				bFoundTable = false;
				//check if the table name matches any of the names in parsedTables
				for (int k = 0; k < parsedTables.size(); k++)
				{
					String parsedTableDecl = (String) parsedTables.get(k);
					String tableName = tableNames[j];
					StringTokenizer nextsql2 = new StringTokenizer(parsedTableDecl);
					String parsedTable = nextsql2.nextToken();
					//compare out the space delimiter char and ignore the case
					
					if (parsedTable.compareToIgnoreCase(tableName)==0)
					{	
						//found the table, now change its FROM clause
						String alias;
						if (parsedTableDecl.trim().indexOf(' ')==-1)
						{
							alias = new StringBuffer().
							append("vvs").append(k).toString();
						}
						else
							alias = nextsql2.nextToken(" ");
						
						//regenerate the table declaration
						parsedTable = new StringBuffer().
							append(parsedTable).append("_v").toString();
					
						// get the user table name
						parsedTable = dbUtil.sysUserTableName(parsedTable);
	
						shadowTableVars.add(alias);
						parsedTable = new StringBuffer().append(parsedTable).append(' ').toString();
						parsedTable = new StringBuffer().append(parsedTable).append(alias).toString();
						parsedTables.set(k, parsedTable);
						bFoundTable = true;
						break;
					}
				}

				if (!bFoundTable)
				{
					throw new SQLException("table not found: "+tableNames[j]);
				}
			}

			//replace the parsedTables into a string
			String tableString = "";
			//combine the parsed tables into a string
			for (int i = 0; i < parsedTables.size(); i++)
			{
				tableString =  new StringBuffer().append(tableString).append(parsedTables.get(i)).toString();
				tableString =  new StringBuffer().append(tableString).append(',').toString();				
			}

			if (bFoundTable)
			{
				//if bFoundTable is true, then we have to add the sql that is the same regardless of
				//what the WHERE clause is like.
				if (!bFilterByNumber)
				{
					//add the version table and the shadow vars
					sTable = "vgn_version_tag";

					// get the user table name
					sTable = dbUtil.sysUserTableName(sTable);
					tableString = new StringBuffer().append(tableString).append(sTable).toString();					
					tableString = new StringBuffer().append(tableString).append(" vt").toString();
					
					sTable = "vgn_version";
					sTable = dbUtil.sysUserTableName(sTable);
					
					for (int i = 0; i < shadowTableVars.size(); i++)
					{
						tableString = new StringBuffer().append(tableString).append(",").toString();
						tableString = new StringBuffer().append(tableString).append(sTable).toString();
						tableString =  new StringBuffer().append(tableString).append(" vv").append(i).toString();
					}
				}
				else
				{
					sTable = "vgn_version";
					tableString = new StringBuffer().append(tableString).append(sTable).toString();
					tableString = new StringBuffer().append(tableString).append(" vv").toString();
				}
			}

			//replace the tables in the newSQL with the parsed tables
			//first delete items in newSQL
					
			if (wherepos==-1)
			{
				for (int i = frompos+1; i < nextkeypos; i++)
				{
					newSQL.remove(frompos+1);
				}
				nextkeypos = frompos + 2;
			}
			else
			{
				for (int i = frompos+1; i < wherepos; i++)
				{
					newSQL.remove(frompos+1);
				}
				nextkeypos -= (wherepos-frompos-2);
			}

			//add the new table clause
			newSQL.insertElementAt(tableString, frompos+1);

			
			String wsql;
			if (wherepos==-1) wsql = "WHERE";//we already adjusted for the replace of the from clause
			else wsql = "AND";

			if (!bFilterByNumber)
			{
				//add the where clause
				wsql = new StringBuffer().append(wsql).append(" (vt.Tag='").toString();
				
				wsql = new StringBuffer().append(wsql).append(quoteLiteral(version)).toString();
				wsql = new StringBuffer().append(wsql).append("'").toString();
				for (int i = 0; i < shadowTableVars.size(); i++)
				{
					if (actLive || isLiveCDS)
					{
						wsql = new StringBuffer().append(wsql).append(" AND vv").append(i).append(".Filter='y'").toString();
					}
					wsql = new StringBuffer().append(wsql).append(" AND vt.TagId=vv").append(i).append(".TagId").toString();
				}
			} 
			else 
			{
				//Filter by version Number in vgn_version
				wsql = new StringBuffer().append(wsql).append(" (vv.vNumber = ").toString();
				wsql = new StringBuffer().append(wsql).append(version).toString();
			}
			
			for (int i = 0; i < shadowTableVars.size(); i++)
			{
				if (bFilterByNumber)
				{
					wsql = new StringBuffer().append(wsql).append(" AND vv.vgn_ci_id=").toString();
					wsql = new StringBuffer().append(wsql).append(shadowTableVars.get(i)).toString();
					wsql = new StringBuffer().append(wsql).append(".vgn_ci_id").toString();
					wsql = new StringBuffer().append(wsql).append(" AND ").toString();
					wsql = new StringBuffer().append(wsql).append(shadowTableVars.get(i)).toString();
		    		wsql = new StringBuffer().append(wsql).append(".vNumber = ").toString();
					wsql = new StringBuffer().append(wsql).append(version).toString();
				}
				else
				{
					wsql = new StringBuffer().append(wsql).append(" AND vv").toString();
					wsql = new StringBuffer().append(wsql).append(i).toString();
					wsql = new StringBuffer().append(wsql).append(".vgn_ci_id=").toString();
					wsql = new StringBuffer().append(wsql).append(shadowTableVars.get(i)).toString();
					wsql = new StringBuffer().append(wsql).append(".vgn_ci_id").toString();
					wsql = new StringBuffer().append(wsql).append(" AND ").toString();
					wsql = new StringBuffer().append(wsql).append(shadowTableVars.get(i)).toString();
		    		wsql = new StringBuffer().append(wsql).append(".vNumber = vv").toString();
					wsql = new StringBuffer().append(wsql).append(i).toString();
		    		wsql = new StringBuffer().append(wsql).append(".vNumber").toString();
				}
			}
			wsql = new StringBuffer().append(wsql).append(")").toString();

			//insert the version filter
			if (bFoundTable)
			{
				newSQL.insertElementAt(wsql, nextkeypos);
			}

			//generate the sql string
			for (int i = 0; i < newSQL.size(); i++)
			{
				retSQL = new StringBuffer().append(retSQL).append(newSQL.get(i)).toString();
				retSQL = new StringBuffer().append(retSQL).append(' ').toString();
			}
			newSQL.removeAllElements();
			shadowTableVars.removeAllElements();
			parsedTables.removeAllElements();
			//the next SELECT of a union is rewritten in turn
			if (bFoundUnion) newSQL.addAll(tokens);
		}
		tokens.removeAllElements();
		return retSQL;
	}

	/**
	 * Doubles single quotes so the value can be placed inside a SQL string literal.
	 *
	 * @param value the literal value
	 */
	private static String quoteLiteral(String value)
	{
		if (value == null) return null;
		StringBuffer sb = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\'') sb.append('\'');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Converts a user sql statement into a one with an added filter.
	 *
	 * @param sqlIn SQL statement
	 * @param filter filter to add to sql statement
	 */
	private String insertFilter(String sqlIn, String filter)
	{
		int selectPos=0, wherePos=0, endPos=0;
		String sqlstr = sqlIn.toLowerCase();
		StringBuffer sqlOut = new StringBuffer(sqlIn);

		/* only select statements are supported */
		if ((selectPos = sqlstr.indexOf("select")) != -1)
		{
			if ((wherePos = sqlstr.indexOf(" where ", selectPos)) != -1)
			{ 
				wherePos += 7;
				filter = filter + " AND (";

				sqlOut.insert(wherePos, filter);

				/*
				 find the position before which to insert new sql
				*/

				if ((endPos = sqlstr.indexOf(" group ", wherePos))!= -1)
				{
					sqlOut.insert(endPos+filter.length(), ") ");
				}
				else if ((endPos = sqlstr.indexOf(" having ", wherePos))!= -1)
				{
					sqlOut.insert((endPos+filter.length()), ") ");
				}
				else if ((endPos = sqlstr.indexOf(" order ", wherePos))!= -1)
				{
					sqlOut.insert((endPos+filter.length()), ") ");
				}
				else if ((endPos = sqlstr.indexOf(" union ", wherePos))!= -1)
				{
					sqlOut.insert((endPos+filter.length()), ") ");
				}	
				else
				{
					sqlOut.append(")");
				}
			}
			else if ((wherePos = sqlstr.indexOf(" group ", selectPos)) != -1)
			{
				filter = " WHERE "+filter;
				sqlOut.insert(wherePos, filter);
			}
			else if ((wherePos = sqlstr.indexOf( " having ", selectPos)) != -1)
			{
				filter = " WHERE "+filter;
				sqlOut.insert(wherePos, filter);
			}
			else if ((wherePos = sqlstr.indexOf(" order ", selectPos)) != -1)
			{
				filter = " WHERE "+filter;
				sqlOut.insert(wherePos, filter);
			}
			else if ((wherePos = sqlstr.indexOf(" union ", selectPos)) != -1)
			{
				filter = " WHERE "+filter;
				sqlOut.insert(wherePos,filter);
			}
			else
			{
				sqlOut.append(" WHERE ");		
				sqlOut.append(filter);
			}
		} //end if
		return sqlOut.toString();
	}

	/**
	 * Parses a list of tables in a SQL statement. The from table delcarations
	 * are spread across strlist elements from position pos1 to pos2. The
	 * tables are parsed and stored in the strlist2 Vector.
	 *
	 * @param strlist list of from table declarations
	 * @param pos1 the starting position in strlist of the from table
	 * declaration.
	 * @param pos2 the ending position in strlist of the from table from
	 * declaration.
	 * @param strlist2 A vector in which the parsed tables are stored.
	 */
	private void parseTables(Vector strlist, int pos1, int pos2, Vector strlist2) throws SQLException
	{
		if (pos2>strlist.size())
		{
			throw new SQLException("pos2 somehow exceeded strlist");
		}

		String str = (String)strlist.get(pos1);
		for (int i = pos1+1; i <= pos2; i++)
		{
			str = new StringBuffer().append(str).append(' ').toString();
			str = new StringBuffer().append(str).append(strlist.get(i)).toString();
		}

		//save the parsed tablenames
		StringTokenizer nextsql = new StringTokenizer(str, ",");
		while (nextsql.hasMoreTokens())
		{
			strlist2.add(nextsql.nextToken());
		}
	}
	
	/**
	 * Filter a ResultSet by the status of the rows from another table
	 * This is the same functionality as modifySQLByStatus (string, string, string)
	 * only instead of generating a sql string, it will return a resultset
	 * by executing the sql string with the given Statement.
	 *
	 * @param stmt Statement to use to generate the resultset.
	 * @param keyColName The column in the original sql statement
	 * to which to filter by status.
	 * @param tableName The name of the cr table from which the
	 * rows are checked for their status.
	 */
	public ResultSet filterRSByStatus(Statement stmt, String keyColName, String tableName)  throws SQLException
	{
		String filterQuery = new StringBuffer().append("SELECT * FROM ").append(tableName).toString();
		filterQuery = modifySQLByStatus(filterQuery, keyColName, tableName);
		try
		{
			return stmt.executeQuery(filterQuery);
		}
		catch(SQLException e)
		{
			throw new SQLException(e.getMessage() + " for parameters: " + keyColName + "," + tableName);
		}
	}	

	/**
	 * Filter a ResultSet by the version of the cr tables
	 * This is the same functionality as modifySQLByVersion (string, string, string)
	 * only instead of generating a sql string, it will return a resultset
	 * by executing the sql string with the given Statement.
	 *
	 * @param stmt Statement with which to generate the resultset.
	 * @param version The version tag for which the rows are required.
	 * @param tableName The name of the cr table that is to be filtered
	 * by vyersion.
	 */
	public ResultSet filterRSByVersion(Statement stmt, String version, String tableName) throws SQLException
	{
		String filterQuery = new StringBuffer().append("SELECT * FROM ").append(tableName).toString();
		String[] tableNames = new String[1];
		tableNames[0] = tableName;
	
		filterQuery = modifySQLByVersion(filterQuery, version, tableNames);

		try
		{
			return stmt.executeQuery(filterQuery);
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}	
}

// end of file
