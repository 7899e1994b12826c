/* Stand-in for the BI host's /Logout endpoint: records the cookies of each call and answers that
   the session ended. */
package org.pentaho.platform.web.http.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final List<String> CALLS = new ArrayList<String>();

  /**
   * @return the Cookie header of each call, in order
   */
  public static synchronized List<String> getCalls() {
    return new ArrayList<String>(CALLS);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    synchronized (LogoutServlet.class) {
      CALLS.add(req.getHeader("Cookie"));
    }
    if (req.getSession(false) != null) {
      req.getSession(false).invalidate();
    }
    resp.setContentType("text/plain");
    resp.getWriter().print("logged out");
  }
}
