/* Stand-in for the ETL server's result of a job: its error count. */
package org.pentaho.di.core;

public class Result {

  private long nrErrors;

  public long getNrErrors() {
    return nrErrors;
  }

  public void setNrErrors(long nrErrors) {
    this.nrErrors = nrErrors;
  }
}
