/*
 * Checks the Mondrian cache-clearing task against the analyzer clear-cache servlet and the cache
 * settings servlet, both served by an embedded Jetty on a free port. The task helper builds a task
 * aimed at that port. The Quartz test runs both scheduler jobs with such a task and waits until
 * the servlet records the flushed catalogs. The settings test drives the settings servlet through
 * plain GET requests. The list of flushed catalogs is static and shared, so the wrong-password
 * test compares the count before and after rather than an absolute size.
 */
package com.raltarel.pentaho.extensions.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.platform.web.http.stubs.AnalyzerClearCacheServlet;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import com.raltarel.pentaho.extensions.mondrian.cache.ClearMondrianCacheSchedulerJob;
import com.raltarel.pentaho.extensions.mondrian.cache.ClearMondrianCacheTask;
import com.raltarel.pentaho.extensions.mondrian.cache.ClearMondrianCubeCacheSchedulerJob;

public class MondrianCacheJobsTest {

	private static Server server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/businessintelligence");
		ServletHolder analyzer = new ServletHolder(new AnalyzerClearCacheServlet());
		// The servlet accepts only these credentials; a task with any other password is expected
		// to flush nothing.
		analyzer.setInitParameter("user", "admin");
		analyzer.setInitParameter("password", "password");
		context.addServlet(analyzer, "/api/repos/xanalyzer/service/ajax/clearCache");
		context.addServlet(MondrianCacheClearSettings.class, "/MondrianCacheClearSettings");
		server.setHandler(context);
		server.start();
		// Reads back the port Jetty picked for port 0.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static ClearMondrianCacheTask task(String password) {
		ClearMondrianCacheTask task = new ClearMondrianCacheTask();
		task.setProtocol("http");
		task.setHost("localhost");
		task.setPort(String.valueOf(port));
		task.setUserName("admin");
		// The task takes its password Base64-encoded, so the plain text is encoded here.
		task.setPassword(Base64.encodeBase64String(password.getBytes()));
		task.setCacheOnSchemaName("RaltarelSchema");
		task.setLiveDataSchemaName("LiveSchema");
		// The task compares the servlet's response with this success text.
		task.setCacheClearSuccessResponse(AnalyzerClearCacheServlet.SUCCESS);
		return task;
	}

	@Test
	public void quartzJobsFlushBothSchemas() throws Exception {
		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", "cacheFlush");
		props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		// One worker thread is enough, since the test only waits for both jobs to finish.
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		scheduler.start();
		try {
			int i = 0;
			for (Class<?> jobClass : Arrays.asList(ClearMondrianCacheSchedulerJob.class, ClearMondrianCubeCacheSchedulerJob.class)) {
				// The job finds its task in the data map under this key. The counter pairs names
				// as flush0 with now0 and flush1 with now1.
				JobDetail job = new JobDetail("flush" + i, null, jobClass);
				job.getJobDataMap().put("clearMondrianCacheTask", task("password"));
				scheduler.scheduleJob(job, new SimpleTrigger("now" + i++, null, new Date()));
			}
			// Polls every 50 ms for up to 10 seconds until two catalogs are recorded. A timeout
			// falls through to the assert, which then fails.
			long end = System.currentTimeMillis() + 10000;
			while (AnalyzerClearCacheServlet.getFlushedCatalogs().size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		} finally {
			// shutdown(true) waits for running jobs, so none is still calling the servlet when the
			// assert runs.
			scheduler.shutdown(true);
		}
		assertTrue(AnalyzerClearCacheServlet.getFlushedCatalogs().containsAll(Arrays.asList("RaltarelSchema", "LiveSchema")));
	}

	@Test
	public void aWrongPasswordIsLoggedNotThrown() {
		int before = AnalyzerClearCacheServlet.getFlushedCatalogs().size();
		// A rejected login must not throw out of clearMondrianCache and must leave the flushed
		// list the same size.
		task("wrong").clearMondrianCache();
		assertEquals(before, AnalyzerClearCacheServlet.getFlushedCatalogs().size());
	}

	/**
	 * Returns the whole response body. For codes of 400 and above, getInputStream throws
	 * IOException, which the last settings check relies on.
	 */
	private static String get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
				+ "/businessintelligence/MondrianCacheClearSettings" + query).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	@Test
	public void settingsAreCheckedSavedAndReadBack() throws Exception {
		File home = Files.createTempDirectory("qp_home").toFile();
		System.setProperty("QP_HOME", home.getPath());

		// A bad live cron expression is reported by its message key, and nothing is saved.
		String invalid = get("?action=saveConfigurations&liveCronExp=bad&raltarelCronExp=0+0+1+*+*+%3F&adminUname=admin&adminPassword=pw");
		assertTrue(invalid, invalid.contains("{EXP_INVALID_MSG_LIVE_SCHEMA}"));
		assertTrue(invalid, !invalid.contains("{SAVE_SUCCESS_MSG}"));

		String saved = get("?action=saveConfigurations&liveCronExp=0+0+2+*+*+%3F&raltarelCronExp=0+0+1+*+*+%3F&adminUname=admin&adminPassword=pw");
		assertTrue(saved, saved.contains("{SAVE_SUCCESS_MSG}") && saved.contains("{RUN_TIME_LIVE_SCHEMA} 20"));
		// A valid save writes cronExpressions.properties under pentaho-solutions/system in the
		// home folder.
		assertTrue(new File(home, "pentaho-solutions/system/cronExpressions.properties").isFile());

		// Without an action, the servlet returns the saved settings as JSON with the password left
		// blank.
		assertEquals("{\"liveCron\":\"0 0 2 * * ?\", \"raltarelCron\":\"0 0 1 * * ?\", \"adminUname\":\"admin\", \"adminPassword\":\"\"}", get(""));

		// With the home property pointing at the saved file, no folders can be made under it. The
		// save is therefore expected to fail with an error status, which surfaces here as an
		// IOException.
		System.setProperty("QP_HOME", new File(home, "pentaho-solutions/system/cronExpressions.properties").getPath());
		try {
			get("?action=saveConfigurations&liveCronExp=0+0+2+*+*+%3F&raltarelCronExp=0+0+1+*+*+%3F&adminUname=admin&adminPassword=pw");
			fail();
		} catch (IOException notSaved) {
		}
	}
}
