/* Stand-in for the ETL server's ExecuteTransServlet: runs the transformation named by the "name" parameter through executeTrans. */
package org.pentaho.di.www;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;

public class ExecuteTransServlet extends BaseHttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    runTrans(request, response, this::executeTrans);
  }

  protected void executeTrans(Trans trans) throws KettleException {
    trans.execute();
  }
}
