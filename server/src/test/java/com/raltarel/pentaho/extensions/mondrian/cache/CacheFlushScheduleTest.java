/*
 * Checks that the cache-flush Spring context starts its scheduler with each flush job on the cron
 * expression saved in QP_HOME. It writes a temporary cronExpressions.properties with the two
 * schema expressions overridden, points the QP_HOME system property at it, and only then loads the
 * context, because the triggers are read when the context starts.
 */
package com.raltarel.pentaho.extensions.mondrian.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class CacheFlushScheduleTest {

	@Test
	public void theStartSchedulesEachFlushJobOnItsSavedExpression() throws Exception {
		File system = new File(Files.createTempDirectory("qp_home").toFile(), "pentaho-solutions/system");
		system.mkdirs();
		Properties saved = new Properties();
		// Starts from the project's own file, read relative to the working directory, so the other
		// keys keep their saved values.
		try (InputStream in = new FileInputStream("pentaho-solutions/system/cronExpressions.properties")) {
			saved.load(in);
		}
		saved.setProperty("mondrian.cache.cron.expression.raltarel.schema", "0 0/5 * * * ?");
		saved.setProperty("mondrian.cache.cron.expression.live.schema", "0 0/7 * * * ?");
		try (OutputStream out = new FileOutputStream(new File(system, "cronExpressions.properties"))) {
			saved.store(out, null);
		}
		// For a temporary directory /tmp/qp_home1, system is
		// /tmp/qp_home1/pentaho-solutions/system, so QP_HOME becomes /tmp/qp_home1.
		System.setProperty("QP_HOME", system.getParentFile().getParent());

		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				"src/main/webapp/WEB-INF/applicationContext-cache-flush.xml");
		try {
			Scheduler scheduler = (Scheduler) context.getBean("cacheFlushScheduler");
			assertTrue(scheduler.isStarted());
			CronTrigger cacheOn = (CronTrigger) scheduler.getTrigger("clearMondrianCacheTrigger", Scheduler.DEFAULT_GROUP);
			assertEquals("0 0/5 * * * ?", cacheOn.getCronExpression());
			assertEquals(ClearMondrianCacheSchedulerJob.class,
					scheduler.getJobDetail(cacheOn.getJobName(), cacheOn.getJobGroup()).getJobClass());
			CronTrigger live = (CronTrigger) scheduler.getTrigger("clearMondrianCubeCacheTrigger", Scheduler.DEFAULT_GROUP);
			assertEquals("0 0/7 * * * ?", live.getCronExpression());
			assertEquals(ClearMondrianCubeCacheSchedulerJob.class,
					scheduler.getJobDetail(live.getJobName(), live.getJobGroup()).getJobClass());
		} finally {
			// Closes the context even when an assertion fails.
			context.close();
		}
	}
}
