/* Stand-in for the BI host platform's scheduled job. */
package org.pentaho.platform.api.scheduler2;

public class Job {

  private final String jobName;

  public Job(String jobName) {
    this.jobName = jobName;
  }

  public String getJobName() {
    return jobName;
  }
}
