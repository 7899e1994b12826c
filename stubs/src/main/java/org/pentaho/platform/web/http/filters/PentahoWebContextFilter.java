/* Stand-in for the BI host platform's web context filter: answers webcontext.js with the context path and what subclasses add;
   every other request goes on. */
package org.pentaho.platform.web.http.filters;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class PentahoWebContextFilter implements Filter {

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    if (request.getRequestURI().endsWith("webcontext.js")) {
      res.setContentType("text/javascript");
      OutputStream out = res.getOutputStream();
      out.write(("var CONTEXT_PATH = '" + request.getContextPath() + "/';\n\n").getBytes("UTF-8"));
      addCustomInfo(out);
      out.close();
      return;
    }
    chain.doFilter(req, res);
  }

  protected void addCustomInfo(OutputStream out) throws IOException {
  }

  public void destroy() {
  }
}
