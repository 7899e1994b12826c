/*
 * Serves and updates a properties file that holds two Quartz cron expressions plus an admin user
 * name and a Base64-encoded admin password. A request whose action is saveConfigurations checks
 * the submitted values, writes them through commons-configuration and replies with brace-wrapped
 * message tokens and the next run time of each expression. Any other request loads the file and
 * replies with a JSON object. doGet stores values in instance fields, and loadCronExpressions and
 * saveConfigurations then read or write those fields, so the field must be set before either
 * helper runs.
 */
package com.raltarel.pentaho.extensions.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MondrianCacheClearSettings  extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(MondrianCacheClearSettings.class);

    /**
     * Load and save share these keys, so a value written by one is found by the other.
     */
    private static final String RALTAREL_SCHEMA_KEY = "mondrian.cache.cron.expression.raltarel.schema";
    private static final String LIVE_SCHEMA_KEY = "mondrian.cache.cron.expression.live.schema";
    private static final String ADMIN_USERNAME_KEY = "mondrian.cache.admin.username";
    private static final String ADMIN_PASSWORD_KEY = "mondrian.cache.admin.password";

    /**
     * Set on every request by doGet, and read by the helpers rather than passed to them as
     * arguments.
     */
    private File cronExpressionsPropertyFile;
    private String path;
    private String raltarelCronExp;
    private String liveCronExp;
    private String adminUname;
    private String adminPassword;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String separator = File.separator;
        // The path is rebuilt on each request from the QP_HOME system property, so changing that
        // property moves the file without a restart.
        path = System.getProperty("QP_HOME") + separator+ "pentaho-solutions" + separator
                + "system" + separator + "cronExpressions.properties";
        cronExpressionsPropertyFile = new File(path);
        String method = request.getParameter("action");
        // The action match ignores case; a missing or different action falls through to the read
        // branch.
        if (method != null && method.equalsIgnoreCase("saveConfigurations")) {
            liveCronExp = request.getParameter("liveCronExp");
            raltarelCronExp = request.getParameter("raltarelCronExp");
            adminUname = request.getParameter("adminUname");
            adminPassword = request.getParameter("adminPassword");

            boolean validCredentials = true;
            StringBuffer message = new StringBuffer();
            // Each check appends its own token instead of returning early, so one reply can list
            // every problem at once.
            if (isInvalidValue(adminUname)) {
                message.append("{INVALID_ADMIN_UNAME} \n");
                validCredentials = false;
            }
            if (isInvalidValue(adminPassword)) {
                message.append("{INVALID_ADMIN_PWD} \n");
                validCredentials = false;
            }
            boolean isValidLiveCronExp = isValidCronExp(liveCronExp);
            if (!isValidLiveCronExp) {
                message.append("{EXP_INVALID_MSG_LIVE_SCHEMA} \n");
            }
            boolean isValidRaltarelCronExp = isValidCronExp(raltarelCronExp);
            if (!isValidRaltarelCronExp) {
                message.append("{EXP_INVALID_MSG_RALTAREL_SCHEMA} \n");
            }
            // The file is written only when all four checks pass. For example, a blank password
            // with two valid expressions replies only "{INVALID_ADMIN_PWD} \n", and nothing is
            // saved.
            if (isValidLiveCronExp && isValidRaltarelCronExp && validCredentials) {
                saveConfigurations();
                // Run times are computed after the save. An IOException from saveConfigurations
                // leaves doGet before anything is printed.
                String nextValidTimeLiveSchema = getNextValidTimeAfter(liveCronExp);
                String nextValidTimeRaltarelSchema = getNextValidTimeAfter(raltarelCronExp);
                message.append("{SAVE_SUCCESS_MSG}\n");
                message.append("{RUN_TIME_LIVE_SCHEMA} " + nextValidTimeLiveSchema
                        + "\n");
                message.append("{RUN_TIME_RALTAREL_SCHEMA} "
                        + nextValidTimeRaltarelSchema + "\n");
            }
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(message.toString());
        } else {
            // If the file can't be read, the fields keep whatever they last held, and
            // String.format prints a null field as the text null.
            loadCronExpressions();
            // The admin password is never sent back; it is entered again to save.
            String cron = String
                    .format("{\"liveCron\":\"%s\", \"raltarelCron\":\"%s\", \"adminUname\":\"%s\", \"adminPassword\":\"%s\"}",
                            liveCronExp, raltarelCronExp, adminUname, "");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(cron);
        }
    }

    /**
     * A key that is absent from the file yields null. The password is decoded here so the fields
     * hold plain values.
     */
    private void loadCronExpressions() {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(
                    cronExpressionsPropertyFile)) {
            properties.load(inputStream);
            raltarelCronExp = properties.getProperty(RALTAREL_SCHEMA_KEY);
            liveCronExp = properties.getProperty(LIVE_SCHEMA_KEY);
            adminUname = properties.getProperty(ADMIN_USERNAME_KEY);
            adminPassword = getDecodedString((properties
                    .getProperty(ADMIN_PASSWORD_KEY)));
        } catch (IOException e) {
        	if (log.isDebugEnabled()) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Building PropertiesConfiguration from the file loads its existing entries, so save rewrites
     * the file with keys not set here kept. ConfigurationException is wrapped so callers only
     * handle IOException.
     */
    @SuppressWarnings("deprecation")
	public void saveConfigurations() throws IOException {
        try {
            PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration(
                    cronExpressionsPropertyFile);
            propertiesConfiguration.setProperty(RALTAREL_SCHEMA_KEY,
                    raltarelCronExp);
            propertiesConfiguration.setProperty(LIVE_SCHEMA_KEY, liveCronExp);
            propertiesConfiguration.setProperty(ADMIN_USERNAME_KEY, adminUname);
            propertiesConfiguration.setProperty(ADMIN_PASSWORD_KEY,
                    getEncodedString(adminPassword));
            propertiesConfiguration.save();
        } catch (ConfigurationException e) {
        	if (log.isDebugEnabled()) {
                log.error(e.getMessage());
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("deprecation")
	private String getNextValidTimeAfter(String cronExp) {
        String date = "";
        try {
            CronExpression cronExpression = new CronExpression(cronExp);
            Date nextValidTimeAfter = cronExpression
                    .getNextValidTimeAfter(new Date());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = dateFormat.format(nextValidTimeAfter);
        } catch (ParseException e) {
        	if (log.isDebugEnabled()) {
                log.error(e.getMessage());
            }
        }
        return date;
    }

    private boolean isInvalidValue(String value) {
        // Only null and the empty string are rejected; a value of spaces passes.
        return (value == null || value.equals(""));
    }

    private boolean isValidCronExp(String exp) {
        return CronExpression.isValidExpression(exp);
    }

    private String getEncodedString(String value) {
        // Uses the platform default charset, as getDecodedString does, so the two match only while
        // that charset stays the same.
        return new String(Base64.encodeBase64(value.getBytes()));
    }

    private String getDecodedString(String value) {
        // Null passes through, so a missing password key leaves the field null instead of failing.
        return value == null ? null : new String(Base64.decodeBase64(value.getBytes()));
    }
}
