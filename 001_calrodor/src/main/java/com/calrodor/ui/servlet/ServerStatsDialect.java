/*
 * Maps the Hibernate dialect that the platform repository is configured with to the date patterns,
 * column names and table names used for server statistics. Each of the four constants fixes nine
 * strings in constructor order, and the getters return them unchanged. Callers get the matching
 * constant from detect(), which reads the live Hibernate configuration, so any dialect that is not
 * recognised is handled as HSQLDB.
 */
package com.calrodor.ui.servlet;

import org.pentaho.platform.repository.hibernate.HibernateUtil;

public enum ServerStatsDialect {

    /**
     * HSQLDB and MYSQL5 hold identical values: ISO-style date patterns, plain column names and
     * upper-case table names.
     */
    HSQLDB ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "start", "user", "hour", "Count", "COMPONENTS", "INSTANCES", "SESSIONS"),
    MYSQL5 ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "start", "user", "hour", "Count", "COMPONENTS", "INSTANCES", "SESSIONS"),
    /**
     * ORACLE and POSTGRESQL also share their values: month-name date patterns, suffixed column
     * names and lower-case table names.
     */
    ORACLE ("dd-MMM-yyyy", "dd-MMM-yyyy HH:mm:ss", "startdt", "usernm", "hourcol", "Countcol", "components", "instances", "sessions"),
    POSTGRESQL ("dd-MMM-yyyy", "dd-MMM-yyyy HH:mm:ss", "startdt", "usernm", "hourcol", "Countcol", "components", "instances", "sessions");

    /**
     * These are prefixes in lower case because detect() lowercases the configured class name
     * before comparing.
     */
    private static final String POSTGRESQL_DIALECT = "org.hibernate.dialect.postgresql";
    private static final String ORACLE_DIALECT = "org.hibernate.dialect.oracle";
    private static final String MYSQL_DIALECT = "org.hibernate.dialect.mysql";

    private final String dateFormat;
    private final String dateTimeFormat;
    private final String startColumn;
    private final String userColumn;
    private final String hourColumn;
    private final String countColumn;
    private final String componentsTable;
    private final String instancesTable;
    private final String sessionsTable;

    /**
     * Arguments arrive in the same order as the values in each constant line above.
     */
    ServerStatsDialect ( final String dateFormat,
                         final String dateTimeFormat,
                         final String startColumn,
                         final String userColumn,
                         final String hourColumn,
                         final String countColumn,
                         final String componentsTable,
                         final String instancesTable,
                         final String sessionsTable )
    {
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.startColumn = startColumn;
        this.userColumn = userColumn;
        this.hourColumn = hourColumn;
        this.countColumn = countColumn;
        this.componentsTable = componentsTable;
        this.instancesTable = instancesTable;
        this.sessionsTable = sessionsTable;
    }

    public String getDateFormat () {
        return dateFormat;
    }

    public String getDateTimeFormat () {
        return dateTimeFormat;
    }

    public String getStartColumn () {
        return startColumn;
    }

    public String getUserColumn () {
        return userColumn;
    }

    public String getHourColumn () {
        return hourColumn;
    }

    public String getCountColumn () {
        return countColumn;
    }

    public String getComponentsTable () {
        return componentsTable;
    }

    public String getInstancesTable () {
        return instancesTable;
    }

    public String getSessionsTable () {
        return sessionsTable;
    }

    /**
     * Requires the configuration to define "dialect"; otherwise toLowerCase is called on null. For
     * example, "org.hibernate.dialect.PostgreSQLDialect" becomes "...postgresqldialect" and
     * matches POSTGRESQL, and "org.hibernate.dialect.Oracle10gDialect" matches ORACLE.
     */
    public static ServerStatsDialect detect () {
        final String dialect = HibernateUtil.getConfiguration().getProperty("dialect").toLowerCase();
        if (dialect.startsWith(MYSQL_DIALECT)) {
            return MYSQL5;
        } else if (dialect.startsWith(ORACLE_DIALECT)) {
            return ORACLE;
        } else if (dialect.startsWith(POSTGRESQL_DIALECT)) {
            return POSTGRESQL;
        } else {
            // Any unmatched dialect, such as HSQLDialect, lands here.
            return HSQLDB;
        }
    }
}
