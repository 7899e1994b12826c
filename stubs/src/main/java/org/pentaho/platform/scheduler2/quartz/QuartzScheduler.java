/* Stand-in for the BI host platform's scheduler: hands jobs on to Quartz 1.8. When a trigger fires,
   ActionAdapterQuartzJob makes the action, sets its parameters through their setters and runs it. */
package org.pentaho.platform.scheduler2.quartz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.pentaho.platform.api.action.IAction;
import org.pentaho.platform.api.scheduler2.IJobFilter;
import org.pentaho.platform.api.scheduler2.IScheduler;
import org.pentaho.platform.api.scheduler2.Job;
import org.pentaho.platform.api.scheduler2.SchedulerException;
import org.pentaho.platform.api.scheduler2.SimpleJobTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzScheduler implements IScheduler {

  static final String ACTION_CLASS = "actionClass";

  private final Scheduler scheduler;

  public QuartzScheduler() throws org.quartz.SchedulerException {
    Properties props = new Properties();
    props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "PentahoScheduler" + System.identityHashCode(this));
    props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
    props.setProperty("org.quartz.threadPool.threadCount", "2");
    props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
    scheduler = new StdSchedulerFactory(props).getScheduler();
    scheduler.start();
  }

  public Job createJob(String jobName, Class<? extends IAction> action, Map<String, Serializable> jobParams,
      SimpleJobTrigger trigger) throws SchedulerException {
    JobDetail detail = new JobDetail(jobName, null, ActionAdapterQuartzJob.class);
    detail.getJobDataMap().putAll(jobParams);
    detail.getJobDataMap().put(ACTION_CLASS, action.getName());
    int repeatCount = trigger.getRepeatCount() < 0 ? SimpleTrigger.REPEAT_INDEFINITELY : trigger.getRepeatCount();
    SimpleTrigger quartzTrigger = new SimpleTrigger(jobName, null, trigger.getStartTime(), trigger.getEndTime(),
        repeatCount, trigger.getRepeatInterval() * 1000L);
    try {
      scheduler.scheduleJob(detail, quartzTrigger);
    } catch (org.quartz.SchedulerException e) {
      throw new SchedulerException(e);
    }
    return new Job(jobName);
  }

  public List<Job> getJobs(IJobFilter filter) throws SchedulerException {
    List<Job> jobs = new ArrayList<Job>();
    try {
      for (String name : scheduler.getJobNames(Scheduler.DEFAULT_GROUP)) {
        Job job = new Job(name);
        if (filter == null || filter.accept(job)) {
          jobs.add(job);
        }
      }
    } catch (org.quartz.SchedulerException e) {
      throw new SchedulerException(e);
    }
    return jobs;
  }

  public void shutdown() throws org.quartz.SchedulerException {
    scheduler.shutdown(true);
  }
}
