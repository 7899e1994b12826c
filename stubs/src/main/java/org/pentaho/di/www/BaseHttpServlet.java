/* Stand-in for the ETL server's servlet base: a log channel and the XML answer of a run. */
package org.pentaho.di.www;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;

public class BaseHttpServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected LogChannelInterface log = new LogChannel("Carte");

  protected void answer(HttpServletResponse response, String result, String name, String user) throws IOException {
    response.setContentType("text/xml");
    response.getWriter().print("<webresult><result>" + result + "</result><name>" + name + "</name><user>" + user
        + "</user></webresult>");
  }
}
