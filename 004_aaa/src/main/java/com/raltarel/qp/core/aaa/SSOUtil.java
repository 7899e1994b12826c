/*
 * Reads one value by id from the system_parameter table through the given DataSource and returns
 * it as a string, keeping every database error inside the method.
 */
package com.raltarel.qp.core.aaa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to load values from database required to create spnego config files.
 *
 */
public class SSOUtil {
    private static final Logger log = LoggerFactory.getLogger(SSOUtil.class);
    private static final String SQL_SSO_CONFIG_QUERY = "SELECT id, value FROM system_parameter WHERE id = ?";

    /**
     * Returns an empty string when dataSource is null, when no row matches, or when any exception
     * occurs (that is logged only at debug level). The result can be null if the matched column is
     * null. Resources are closed in finally in reverse order of opening.
     */
    public static String getParameterValue(final DataSource dataSource, String id) {
        String value = "";
        if (dataSource != null) {
            Connection c = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                c = dataSource.getConnection();
                ps = c.prepareStatement(SQL_SSO_CONFIG_QUERY);
                ps.setString(1, id);
                rs = ps.executeQuery();
                // If several rows share the id, each overwrites value, so the last row read wins.
                while (rs.next()) {
                    value = rs.getString(2);
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            } finally {
                JdbcUtils.closeResultSet(rs);
                JdbcUtils.closeStatement(ps);
                JdbcUtils.closeConnection(c);
            }
        }
        return value;
    }
}
