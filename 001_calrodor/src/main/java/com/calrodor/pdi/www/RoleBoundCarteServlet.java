/*
 * Gates GET requests on role bindings read from the Carte configuration file: init wraps the
 * configuration, initialises the parent and builds a RoleBindingManager, and doGet forwards only
 * when every binding matching the path info has all its roles allowed.
 */
package com.calrodor.pdi.www;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.www.CarteServlet;
import org.pentaho.di.www.CarteSingleton;

public class RoleBoundCarteServlet extends CarteServlet {

  private static Class<?> messageClass = RoleBoundCarteServlet.class;

  RoleBindingManager bindings;
  private LogChannelInterface logger = new LogChannel("Carte Servlet");

  @Override
  public void init(ServletConfig config) throws ServletException {

    logger.logBasic("Using role-based Carte Servlet");
    // The wrapper is installed before super.init, and the bindings are then loaded from the
    // wrapped configuration.
    CarteSingleton.setSlaveServerConfig(new SlaveServerConfigWrapper(CarteSingleton.getSlaveServerConfig()));
    super.init(config);

    try{
      bindings = new RoleBindingManager(CarteSingleton.getSlaveServerConfig());
    } catch (KettleException ex) {
      logger.logError("Unable to load role bindings", ex);
      // With no bindings loaded, doGet answers every request with 401, so a broken configuration
      // denies access.
      bindings = null;
    }

  }

  @Override
  public void doGet( HttpServletRequest request, HttpServletResponse response )
  throws ServletException, IOException {

    if ( bindings != null && bindings.isRequestAuthorized(request) ) {
      super.doGet(request, response);
    } else {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, BaseMessages.getString(messageClass, "RoleBoundCarteServlet.Response.Unauthorized") );
    }
  }


}
