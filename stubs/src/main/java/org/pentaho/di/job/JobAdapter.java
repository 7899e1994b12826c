/* Stand-in for the ETL server's job listener that does nothing. */
package org.pentaho.di.job;

import org.pentaho.di.core.exception.KettleException;

public class JobAdapter implements JobListener {

  public void jobStarted(Job job) throws KettleException {
  }

  public void jobFinished(Job job) throws KettleException {
  }
}
