/* Stand-in for the BI host's analyzer cache-flush endpoint (.../xanalyzer/service/ajax/clearCache):
   checks basic-auth credentials against its init parameters, records and logs the flushed catalog
   and answers the success text. */
package org.pentaho.platform.web.http.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnalyzerClearCacheServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public static final String SUCCESS = "success";

  private static final List<String> FLUSHED = new ArrayList<String>();

  public static synchronized List<String> getFlushedCatalogs() {
    return new ArrayList<String>(FLUSHED);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String expected = getInitParameter("user") + ":" + getInitParameter("password");
    String header = req.getHeader("Authorization");
    if (header == null || !header.startsWith("Basic ")
        || !expected.equals(new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8))) {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    String catalog = req.getParameter("catalog");
    synchronized (AnalyzerClearCacheServlet.class) {
      FLUSHED.add(catalog);
    }
    log("flushed the cache of catalog " + catalog);
    resp.setContentType("text/plain");
    resp.getWriter().print(SUCCESS);
  }
}
