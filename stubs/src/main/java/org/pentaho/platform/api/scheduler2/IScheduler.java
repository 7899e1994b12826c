/* Stand-in for the BI host platform's scheduler interface. */
package org.pentaho.platform.api.scheduler2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.pentaho.platform.api.action.IAction;

public interface IScheduler {

  Job createJob(String jobName, Class<? extends IAction> action, Map<String, Serializable> jobParams,
      SimpleJobTrigger trigger) throws SchedulerException;

  List<Job> getJobs(IJobFilter filter) throws SchedulerException;
}
