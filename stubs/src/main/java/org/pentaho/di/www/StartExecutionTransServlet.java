/* Stand-in for the ETL server's StartExecutionTransServlet: runs the transformation named by the "name" parameter through startThreads. */
package org.pentaho.di.www;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;

public class StartExecutionTransServlet extends BaseHttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    runTrans(request, response, this::startThreads);
  }

  protected void startThreads(Trans trans) throws KettleException {
    trans.startThreads();
  }
}
