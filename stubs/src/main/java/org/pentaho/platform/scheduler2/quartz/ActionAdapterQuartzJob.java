/* Stand-in for the BI host platform's Quartz job that runs a scheduled action: makes the action,
   sets each parameter through its setter and calls execute. */
package org.pentaho.platform.scheduler2.quartz;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import org.pentaho.platform.api.action.IAction;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ActionAdapterQuartzJob implements Job {

  public void execute(JobExecutionContext context) throws JobExecutionException {
    Map<?, ?> params = context.getMergedJobDataMap();
    try {
      IAction action = (IAction) Class.forName((String) params.get(QuartzScheduler.ACTION_CLASS)).newInstance();
      for (Map.Entry<?, ?> param : params.entrySet()) {
        if (!QuartzScheduler.ACTION_CLASS.equals(param.getKey())) {
          Method setter = new PropertyDescriptor((String) param.getKey(), action.getClass()).getWriteMethod();
          setter.invoke(action, param.getValue());
        }
      }
      action.execute();
    } catch (Exception e) {
      throw new JobExecutionException(e);
    }
  }
}
