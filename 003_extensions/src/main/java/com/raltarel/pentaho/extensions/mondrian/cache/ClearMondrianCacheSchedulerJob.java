/*
 * Quartz job that, each time its trigger fires, logs a line and asks the shared
 * ClearMondrianCacheTask to flush the cache of the cache-on schema. Spring's QuartzJobBean fills
 * the task through the setter from the scheduler context or job data before executeInternal runs.
 */
package com.raltarel.pentaho.extensions.mondrian.cache;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class ClearMondrianCacheSchedulerJob extends QuartzJobBean {
	private static final Logger log = LoggerFactory
			.getLogger(ClearMondrianCacheSchedulerJob.class);
	
	private ClearMondrianCacheTask clearMondrianCacheTask;
	
	public void setClearMondrianCacheTask(ClearMondrianCacheTask clearMondrianCacheTask){
		this.clearMondrianCacheTask = clearMondrianCacheTask;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		log.info("Initiate clear mondrian cache");
		clearMondrianCacheTask.clearMondrianCache();
		
	}
}
