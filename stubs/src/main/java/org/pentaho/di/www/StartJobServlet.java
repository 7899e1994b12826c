/* Stand-in for the ETL server's StartJobServlet: runs the job whose .kjb file the "name" parameter names. */
package org.pentaho.di.www;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;

public class StartJobServlet extends BaseHttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    Job job = new Job(null, new JobMeta(request.getParameter("name"), null));
    try {
      runJob(job);
      answer(response, job.getErrors() == 0 ? "OK" : "ERROR", job.getJobMeta().getFilename(), job.getExecutingUser());
    } catch (KettleException e) {
      answer(response, "ERROR", job.getJobMeta().getFilename(), e.getMessage());
    }
  }

  protected void runJob(Job job) throws KettleException {
    job.start();
    // Waits for the job to end, unlike the ETL server's StartJobServlet, which answers once the
    // job has started.
    job.waitUntilFinished();
  }
}
