/* Stand-in for the ETL server's Carte servlet: hands each request to the servlet registered for the first segment of its path.
   The servlets are named by init parameters: "/startTrans" = servlet class. */
package org.pentaho.di.www;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CarteServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private final Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    for (Enumeration<String> names = config.getInitParameterNames(); names.hasMoreElements();) {
      String path = names.nextElement();
      if (path.startsWith("/")) {
        try {
          HttpServlet servlet = (HttpServlet) Class.forName(config.getInitParameter(path)).newInstance();
          servlet.init(config);
          servlets.put(path, servlet);
        } catch (ReflectiveOperationException e) {
          throw new ServletException(path, e);
        }
      }
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
    int end = path.indexOf('/', 1);
    HttpServlet servlet = servlets.get(end < 0 ? path : path.substring(0, end));
    if (servlet == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      servlet.service(request, response);
    }
  }
}
