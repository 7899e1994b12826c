/* Stand-in for the ETL server's servlet base: a log channel and the XML answer of a run. */
package org.pentaho.di.www;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.trans.Trans;

public class BaseHttpServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected LogChannelInterface log = new LogChannel("Carte");

  /** How a servlet runs a transformation. */
  interface TransRun {
    void run(Trans trans) throws KettleException;
  }

  /**
   * Runs the transformation named by the "name" parameter and answers with the user it ran as.
   */
  protected void runTrans(HttpServletRequest request, HttpServletResponse response, TransRun run) throws IOException {
    Trans trans = new Trans(request.getParameter("name"));
    try {
      run.run(trans);
      answer(response, "OK", trans.getName(), trans.getExecutingUser());
    } catch (KettleException e) {
      answer(response, "ERROR", trans.getName(), e.getMessage());
    }
  }

  protected void answer(HttpServletResponse response, String result, String name, String user) throws IOException {
    response.setContentType("text/xml");
    response.getWriter().print("<webresult><result>" + result + "</result><name>" + name + "</name><user>" + user
        + "</user></webresult>");
  }
}
