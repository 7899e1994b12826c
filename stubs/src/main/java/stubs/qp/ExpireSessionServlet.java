/* Stand-in for the QP agent's /rest/admin/expireSession endpoint: records each PUT (user name, unit
   id and session id) and answers 204. */
package stubs.qp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExpireSessionServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final List<String> CALLS = new ArrayList<String>();

  /**
   * @return "userName/unitId/sessionId" of each call, in order
   */
  public static synchronized List<String> getCalls() {
    return new ArrayList<String>(CALLS);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
    synchronized (ExpireSessionServlet.class) {
      CALLS.add(req.getParameter("userName") + "/" + req.getParameter("unitId") + "/" + req.getParameter("sessionId"));
    }
    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }
}
