/* Stand-in for the ETL server's transformation. The stand-in runs no steps: it tells its listeners it started and finished,
   and records the user it ran as. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

public class Trans {

  private final String name;
  private final List<TransListener> listeners = new ArrayList<TransListener>();
  private String executingUser;

  public Trans(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addTransListener(TransListener listener) {
    listeners.add(listener);
  }

  public void execute() throws KettleException {
    startThreads();
  }

  /**
   * Finishes synchronously, unlike the real Trans, which starts step threads and returns.
   */
  public void startThreads() throws KettleException {
    for (TransListener listener : listeners) {
      listener.transStarted(this);
    }
    executingUser = PentahoSessionHolder.getSession() == null ? null : PentahoSessionHolder.getSession().getName();
    for (TransListener listener : listeners) {
      listener.transActive(this);
      listener.transFinished(this);
    }
  }

  public String getExecutingUser() {
    return executingUser;
  }
}
