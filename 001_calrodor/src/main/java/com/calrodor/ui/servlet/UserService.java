/*
 * Writes the usage monitor's server statistics to the response as a SOAP envelope. The monitor is
 * taken from the servlet context attribute "USAGE_MONITOR". When that attribute is absent, the
 * request ends with status 409 and an empty body. Otherwise the envelope header, an opening tag, a
 * server-stats element, the closing tag and the footer are written in that order. Every fragment
 * is encoded with the platform's system encoding.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.DscContentLoader;
import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.core.system.UsageMonitor;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.engine.services.SoapHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.servlet.ServletBase;

/**
 * This servlet writes the server statistics of the usage monitor as a SOAP response.
 * 
 */
public class UserService extends ServletBase {

  private static final long serialVersionUID = 7859665057286372106L;

  private static final Log logger = LogFactory.getLog(UserService.class);

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    doPost(request, response);
  }

  public Log getLogger() {
    return logger;
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    // A loading failure is rethrown as a ServletException before anything is written to the
    // response.
    PentahoDscContent dscContent = null;
    try {
      dscContent = DscContentLoader.loadContent(new PParam(ProMessages.BUNDLE_REF_NAME)); //$NON-NLS-1$
    } catch (DscException e) {
      throw new ServletException(e);
    }

    final ServletContext servletContext = getServletContext();

    final UsageMonitor usageMonitor = (UsageMonitor) servletContext
        .getAttribute("USAGE_MONITOR"); //$NON-NLS-1$
    // Nothing has been written yet at this point, so the error status can still be set.
    if (usageMonitor == null) {
      error(ProMessages.getInstance().getErrorString("UserService.ERROR_0002_ATTRIBUTE_NOT_AVAIL", new Object[] { "USAGE_MONITOR" })); //$NON-NLS-1$ //$NON-NLS-2$
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      return;
    }

    // The check only runs when the JVM has assertions enabled.
    assert (dscContent != null);

    final OutputStream out = response.getOutputStream();

    try {
      // Content type and status are set before the first write, because they cannot be changed
      // once the response is committed.
      response.setContentType("text/xml"); //$NON-NLS-1$
      response.setStatus(HttpServletResponse.SC_OK);
      out.write(SoapHelper.getSoapHeader().getBytes(LocaleHelper.getSystemEncoding()));
      out.write(SoapHelper.openSoapResponse().getBytes(LocaleHelper.getSystemEncoding()));
      out.write("<server-stats>".getBytes(LocaleHelper.getSystemEncoding())); //$NON-NLS-1$
      // When getExtra() returns null, the body still has an empty server-stats element inside a
      // well-formed envelope.
      if (dscContent.getExtra() != null) {
        out.write(usageMonitor.toXml().getBytes(LocaleHelper.getSystemEncoding()));
      }
      out.write("</server-stats>".getBytes(LocaleHelper.getSystemEncoding())); //$NON-NLS-1$
      out.write(SoapHelper.closeSoapResponse().getBytes(LocaleHelper.getSystemEncoding()));
      out.write(SoapHelper.getSoapFooter().getBytes(LocaleHelper.getSystemEncoding()));
    } finally {
      // The stream is closed even if a write fails partway through.
      out.close();
    }
  }
}
