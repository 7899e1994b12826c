package com.raltarel.qp.core.aaa.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mimics the behaviour that the agent has when determining whether certain set of database tables exist.
 */
public class DbUtil {
	private static final Logger log = LoggerFactory.getLogger(DbUtil.class);
	
	/**
	 * Will query the database whether or not the given list of table names fully exists
	 * @param connection connection to database
	 * @param tableNames set of tables to check agains
	 * @return true if all the tables specified exists in the database
	 * @throws SQLException
	 */
	public boolean tablesExist(Connection connection, String... tableNames) throws SQLException {
		
		try
		{
			ResultSet rs = null;
			PreparedStatement ps = null;		
			try
			{
				ps = connection.prepareStatement(getDbSpecificQuery(connection, tableNames));
				rs = ps.executeQuery();
				// Compares the number of matching catalog rows with the number of names asked for.
				// A name repeated in the arguments matches one row only, so duplicates make the
				// result false.
				if (rs.next() && rs.getInt(1) != tableNames.length) {
					log.debug("One or more tables from this set does not exist: '{}'. ", tableNames);
					return false;
				}
			}
			finally {
				// Closed in the finally block so both are released on the early false return and
				// when the query throws. The connection belongs to the caller and stays open.
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
			}
			
			return true;
		}
		catch (SQLException e) {
			log.error("Error when checking whether or not tables exist {}, Error: {}", Arrays.toString(tableNames), e.getMessage());
			throw e;
		}
		
	}
	
	private String getDbSpecificQuery(Connection connection,String... tableNames) throws SQLException {
		
		// IllegalArgumentException is not caught by the SQLException handler in tablesExist, so it
		// reaches the caller unlogged.
		if(tableNames == null || tableNames.length == 0) {
			throw new IllegalArgumentException("At least one table name must be specified to check whether or not tables exist");
		}
		
		// use uppercase only for H2 and Oracle
		switch (connection.getMetaData().getDatabaseProductName()) {
		// The product name must match exactly. Oracle and H2 store unquoted identifiers in upper
		// case, so only for them are the names upper-cased. Other products get the names exactly
		// as passed.
		case "Oracle":
			return "select count(*) from user_tables where table_name in " + getTableNamesForInClause(tableNames).toUpperCase();			
		case "H2":
			return "select count(*) from INFORMATION_SCHEMA.TABLES where table_name in " + getTableNamesForInClause(tableNames).toUpperCase();
		default:
			return "select count(*) from INFORMATION_SCHEMA.TABLES where table_name in " + getTableNamesForInClause(tableNames);
		}
	}
	
	/**
	 * Builds a quoted SQL IN list. For example, {"users", "o'brien"} gives ('users','o''brien'),
	 * and a null element becomes 'null'.
	 */
	private String getTableNamesForInClause(String...names) {
	
		StringBuilder clause = new StringBuilder();
		
		clause.append("(");
		for (int index = 0; index < names.length; index++) {
			// escape single quotes so a name cannot break out of the literal
			clause.append("'" + String.valueOf(names[index]).replace("'", "''") + "'");
			if(index + 1< names.length) {
				clause.append(",");
			}
		}
		clause.append(")");
		
		return clause.toString();
	}
}
