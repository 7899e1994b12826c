/* Stand-in for the BI host platform's servlet base: an HttpServlet that logs through its subclass's log. */
package org.pentaho.platform.web.servlet;

import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class ServletBase extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public abstract Log getLogger();

  public void error(String message) {
    getLogger().error(message);
  }
}
