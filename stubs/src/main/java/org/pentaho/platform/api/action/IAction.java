/* Stand-in for the BI host platform's schedulable action interface. */
package org.pentaho.platform.api.action;

public interface IAction {

  void execute() throws Exception;
}
