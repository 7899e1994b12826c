package com.raltarel.pentaho.extensions.mondrian.cache;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz job that clears the cache of the live-data schema, kept apart from the cacheOn job so
 * each can run on its own schedule.
 */
public class ClearMondrianCubeCacheSchedulerJob extends QuartzJobBean {
	private static final Logger log = LoggerFactory
			.getLogger(ClearMondrianCubeCacheSchedulerJob.class);
	
	private ClearMondrianCacheTask clearMondrianCacheTask;
	
	public void setClearMondrianCacheTask(ClearMondrianCacheTask clearMondrianCacheTask){
		this.clearMondrianCacheTask = clearMondrianCacheTask;
	}
	
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		log.info("Initiate clear cube cache");
		// Exceptions are logged inside the task, so a failed flush never fails this job.
		clearMondrianCacheTask.clearMondrianCubeCache();
		
	}
}
