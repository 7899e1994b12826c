package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.DscContentLoader;
import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.i18n.Messages;
import com.calrodor.diagnostics.tempdir.ClasspathTest;
import com.calrodor.diagnostics.tempdir.DataSourceTest;
import com.calrodor.diagnostics.tempdir.EmailTest;
import com.calrodor.diagnostics.tempdir.HibernateConfigTest;
import com.calrodor.diagnostics.tempdir.JavaSystemPropertiesTest;
import com.calrodor.diagnostics.tempdir.PentahoVersionInfoTest;
import com.calrodor.diagnostics.tempdir.PentahoXmlTester;
import com.calrodor.diagnostics.tempdir.TempDirectoryTester;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.servlet.ServletBase;

/**
 * This servlet will run a selected diagnostic test or all of them and dump the results to the HttpServletResponse.
 * 
 */
public class Diagnostics extends ServletBase {

  private static final long serialVersionUID = 1690080759859335420L;

  private static final Log logger = LogFactory.getLog(Diagnostics.class);
  
  private static final String servletName = "Diagnostics";

  public Log getLogger() {
    return logger;
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    doPost(request, response);
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    PentahoDscContent dscContent = null;
    try {
      // The content is loaded before systemEntryPoint, so a DscException ends the request as a
      // ServletException and never needs the matching systemExitPoint.
      dscContent = DscContentLoader.loadContent(new PParam(ProMessages.BUNDLE_REF_NAME)); //$NON-NLS-1$
    } catch (DscException e) {
      throw new ServletException(e);
    }

    // Every path after this line runs inside the try below, so systemExitPoint in the finally
    // block always pairs with this call, even when rendering throws.
    PentahoSystem.systemEntryPoint();

    try {

      // This check only runs when assertions are enabled. A successful load is expected to yield
      // content, and later code dereferences it without a null check.
      assert (dscContent != null);

      final ServletContext servletContext = getServletContext();

      // Create a List of all the diagnostics we will run
      final List<IDiagnosticTest> diagnosticList = new ArrayList<IDiagnosticTest>();
      // Put their IDs into a map for quick lookup later on.
      final Map<String, IDiagnosticTest> diagnosticIdMap = new HashMap<String, IDiagnosticTest>();

      // Without a diagnosticId every diagnostic is built, for the index and run-all views;
      // otherwise only the one it names, and none if it matches none of the names below.
      final String testToRun = request.getParameter("diagnosticId"); //$NON-NLS-1$
      // The branch keys are request names such as "PentahoXmlTester". The map is keyed by getId(),
      // which is what later lookups use, so the two are not assumed to be equal.
      if (testToRun == null || "PentahoXmlTester".equals(testToRun)) { //$NON-NLS-1$
        final PentahoXmlTester pxmlt = new PentahoXmlTester();
        // Only this tester and the classpath test get request or servlet context injected. They
        // must receive it before the test runs in the render methods.
        pxmlt.setRequest(request);
        diagnosticList.add(pxmlt);
        diagnosticIdMap.put(pxmlt.getId(), pxmlt);
      }
      if (testToRun == null || "PentahoVersionInfoTester".equals(testToRun)) { //$NON-NLS-1$
        final PentahoVersionInfoTest pvit = new PentahoVersionInfoTest();
        diagnosticList.add(pvit);
        diagnosticIdMap.put(pvit.getId(), pvit);
      }
      if (testToRun == null || "EmailTester".equals(testToRun)) { //$NON-NLS-1$
        final EmailTest emailTest = new EmailTest();
        diagnosticList.add(emailTest);
        diagnosticIdMap.put(emailTest.getId(), emailTest);
      }
      if (testToRun == null || "ClasspathTester".equals(testToRun)) { //$NON-NLS-1$
        final ClasspathTest classpathTest = new ClasspathTest();
        classpathTest.setServletContext(servletContext);
        diagnosticList.add(classpathTest);
        diagnosticIdMap.put(classpathTest.getId(), classpathTest);
      }
      if (testToRun == null || "JavaSystemPropertiesTester".equals(testToRun)) { //$NON-NLS-1$
        final JavaSystemPropertiesTest javaSystemPropertiesTest = new JavaSystemPropertiesTest();
        diagnosticList.add(javaSystemPropertiesTest);
        diagnosticIdMap.put(javaSystemPropertiesTest.getId(), javaSystemPropertiesTest);
      }
      if (testToRun == null || "DataSourceTester".equals(testToRun)) { //$NON-NLS-1$
        final DataSourceTest dataSourceTest = new DataSourceTest();
        diagnosticList.add(dataSourceTest);
        diagnosticIdMap.put(dataSourceTest.getId(), dataSourceTest);
      }
      if (testToRun == null || "TempDirectoryTester".equals(testToRun)) { //$NON-NLS-1$
        final TempDirectoryTester tempDirectoryTester = new TempDirectoryTester();
        diagnosticList.add(tempDirectoryTester);
        diagnosticIdMap.put(tempDirectoryTester.getId(), tempDirectoryTester);
      }
      if (testToRun == null || "HibernateConfigTester".equals(testToRun)) { //$NON-NLS-1$
        final HibernateConfigTest hibernateConfigTest = new HibernateConfigTest();
        diagnosticList.add(hibernateConfigTest);
        diagnosticIdMap.put(hibernateConfigTest.getId(), hibernateConfigTest);
      }

      // Get the action to perform
      final String action = request.getParameter("act"); //$NON-NLS-1$

      // The writer is taken once and shared by both renderers, so the XML content type must be set
      // before anything is written to it.
      final PrintWriter out = response.getWriter();

      // What type of output should be generated
      if ("xmldiagnostic".equals(action) || "xmldiagnostics".equals(action)) { //$NON-NLS-1$//$NON-NLS-2$
        renderXml(action, out, diagnosticList, diagnosticIdMap, request, response, dscContent);
      } else {
        renderPage(action, out, diagnosticList, diagnosticIdMap, request, response, dscContent);
      }

    } finally {
      // This runs whether rendering succeeds or throws, releasing what systemEntryPoint set up for
      // this request.
      PentahoSystem.systemExitPoint();
    }
  }

  /**
   * Render the template, then call methods to render the specific page content.
   * 
   * @param action
   * @param out
   * @param diagnosticList
   * @param diagnosticIdMap
   * @param request
   * @param response
   */
  private void renderPage(final String action, final PrintWriter out, final List<IDiagnosticTest> diagnosticList,
      final Map<String, IDiagnosticTest> diagnosticIdMap, final HttpServletRequest request,
      final HttpServletResponse response, final PentahoDscContent dscContent) {
    final IPentahoSession session = PentahoSessionHolder.getSession();
    final IUITemplater templater = PentahoSystem.get(IUITemplater.class, session);
    String htmlHeader = ""; //$NON-NLS-1$
    String htmlFooter = ""; //$NON-NLS-1$
    // The footer text is chosen from the content's issuer only when no templater is available. A
    // non-null templater section 1 overrides it.
    if (dscContent.getIssuer() == null) {
      htmlFooter = "FOOTER"; //$NON-NLS-1$
    }

    if (templater != null) {
      // breakTemplate may return fewer than two sections. Each index is checked separately, so a
      // one-element result still supplies the header and keeps the default footer.
      String[] sections = templater.breakTemplate(
          "template-home.html", "", session); //$NON-NLS-1$ //$NON-NLS-2$
      if ((sections != null) && (sections.length > 0)) {
        htmlHeader = sections[0];
      }
      if ((sections != null) && (sections.length > 1)) {
        htmlFooter = sections[1];
      }
    } else {
      // Without a templater, the header slot carries the error message, so the page still renders
      // with the diagnostic body below it.
      htmlHeader = Messages.getMessage("UI.ERROR_0002_BAD_TEMPLATE_OBJECT"); //$NON-NLS-1$
    }

    // Render the header and start the body tag.
    out.println(htmlHeader);

    // Unknown action values fall through all three branches and produce a page with only the
    // header and footer.
    if (action == null) {
      renderDiagnosticIndex(out, diagnosticList);
    } else if (action.equals("rundiagnostic")) { //$NON-NLS-1$
      renderDiagnostic(out, diagnosticList, request.getParameter("diagnosticId"), diagnosticIdMap); //$NON-NLS-1$
    } else if (action.equals("rundiagnostics")) { //$NON-NLS-1$
      renderDiagnosticList(out, diagnosticList);
    }

    // Render the footer and end the body and html tags.
    out.println(htmlFooter);
  }

  /**
   * Render a single, selected diagnostic in HTML
   * 
   * @param out
   * @param diagnosticList
   * @param op
   * @param diagnosticIdMap
   */
  private void renderDiagnostic(final PrintWriter out, final List<IDiagnosticTest> diagnosticList, final String op,
      final Map<String, IDiagnosticTest> diagnosticIdMap) {

    // Have a link at the top of the page to return to the main page
    out.append("<div id='return'><a href='").append(servletName).append("'>").append(Messages.getMessage("Diagnostics.RETURN")); //$NON-NLS-1$ //$NON-NLS-2$
    out.println("</a></div>"); //$NON-NLS-1$

    // op comes straight from the request and may be null. HashMap.get(null) returns null here,
    // which leads to the not-found message rather than an exception.
    final IDiagnosticTest selectedDiagnostic = diagnosticIdMap.get(op);
    if (selectedDiagnostic == null) {
      // The unmatched id is echoed back, so it is escaped before entering the HTML.
      out.append("<div class='errormsg'>").append(Messages.getFormattedMessage("Diagnostics.DiagnosticNotFound", escapeMarkup(op))); //$NON-NLS-1$ //$NON-NLS-2$
      out.println("</div>"); //$NON-NLS-1$
    } else {
      final IDiagnosticTest.CanRunStatus canRun = selectedDiagnostic.getCanRunDiagnostic();
      // Tests that report any status other than OK_TO_RUN_TEST are never executed. Only their
      // status name is shown.
      if (canRun == IDiagnosticTest.CanRunStatus.OK_TO_RUN_TEST) {
        out.println(Messages.getFormattedMessage("Diagnostics.ResultsForDiagnostic", selectedDiagnostic.getName())); //$NON-NLS-1$
        out.println("<table>"); //$NON-NLS-1$
        out.println("  <tr>"); //$NON-NLS-1$
        out.append("    <td class='header'>").append(Messages.getMessage("Diagnostics.PASS_FAIL")).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
        out.append("    <td class='header'>").append(Messages.getMessage("Diagnostics.ResultName")).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
        out.append("    <td class='header fixedwidth'>").append(Messages.getMessage("Diagnostics.ResultValue")).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
        out.println("</tr>"); //$NON-NLS-1$
        renderTestResults(out, selectedDiagnostic);
        out.println("</table>"); //$NON-NLS-1$
      } else {
        out.append("<div class='errormsg'>").append( //$NON-NLS-1$
            Messages.getFormattedMessage("Diagnostics.UnableToRunDiagnostic", selectedDiagnostic.getName())); //$NON-NLS-1$
        // The message key is "Diagnostics." followed by nothing. The enum constant name is
        // appended after the looked-up text.
        out.append(Messages.getMessage("Diagnostics.")).append(canRun.toString()); //$NON-NLS-1$
        out.println("</div>"); //$NON-NLS-1$
      }
    }

  }

  /**
   * Render a list of diagnostics in HTML
   * 
   * @param out
   * @param diagnosticList
   */
  private void renderDiagnosticList(final PrintWriter out, final List<IDiagnosticTest> diagnosticList) {
    // Have a link at the top of the page to return to the main page
    out.append("<div id='return'><a href='").append(servletName).append("'>").append(Messages.getMessage("Diagnostics.RETURN")); //$NON-NLS-1$ //$NON-NLS-2$
    out.println("</a></div>"); //$NON-NLS-1$
    out.println("<table>"); //$NON-NLS-1$
    // Each test is checked and run in list order within one shared table. A test that cannot run
    // contributes a single spanning row instead of results.
    for (final IDiagnosticTest thisDiagnostic : diagnosticList) {
      final IDiagnosticTest.CanRunStatus canRun = thisDiagnostic.getCanRunDiagnostic();

      if (canRun == IDiagnosticTest.CanRunStatus.OK_TO_RUN_TEST) {
        // The colspan of 3 matches the three cells each result row writes: status, name and value.
        out.append("<tr><td class='header' colspan='3'>").append(Messages.getFormattedMessage("Diagnostics.ResultsForDiagnostic", thisDiagnostic.getName())); //$NON-NLS-1$ //$NON-NLS-2$
        out.println("</td></tr>"); //$NON-NLS-1$
        out.println("  <tr>"); //$NON-NLS-1$
        out.println("    <td class='header'>&nbsp;</td>"); //$NON-NLS-1$
        out.append("    <td class='header'>").append(Messages.getMessage("Diagnostics.ResultName")).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
        out.append("<td class='header fixedwidth'>").append(Messages.getMessage("Diagnostics.ResultValue")); //$NON-NLS-1$ //$NON-NLS-2$
        out.append("</td>"); //$NON-NLS-1$
        out.append("  </tr>"); //$NON-NLS-1$
        renderTestResults(out, thisDiagnostic);
      } else {
        out.append("<tr><td class='header' colspan='3'>").append( //$NON-NLS-1$
            Messages.getFormattedMessage("Diagnostics.UnableToRunDiagnostic", thisDiagnostic.getName())); //$NON-NLS-1$
        out.append(Messages.getMessage("Diagnostics.")).append(canRun.toString()); //$NON-NLS-1$
        out.println("</td></tr>"); //$NON-NLS-1$
      }
    }
    out.println("</table>"); //$NON-NLS-1$
  }

  /**
   * Output the results of one test in HTML
   * 
   * @param out
   * @param thisDiagnostic
   */
  private void renderTestResults(final PrintWriter out, final IDiagnosticTest thisDiagnostic) {
    List<? extends IDiagnosticDisplay> results = null;
    try {
      // A DiagnosticException is reported inline as one error div and leaves results null, so no
      // rows follow. Other exceptions propagate to doPost.
      results = thisDiagnostic.performTest();
    } catch (DiagnosticException e) {
      out.append("<div class='errormsg'>").append(e.getMessage()); //$NON-NLS-1$
      out.println("</div>"); //$NON-NLS-1$
    }
    if (results != null) {
      String rowClassname = null;
      final Iterator<? extends IDiagnosticDisplay> resultsIt = results.iterator();
      IDiagnosticDisplay thisDisplayValue = null;
      while (resultsIt.hasNext()) {
        IDiagnosticTestResult thisResult = null;
        thisDisplayValue = resultsIt.next();
        if (thisDisplayValue instanceof IDiagnosticTestResult) {
          // set the query pass/fail indicator
          thisResult = (IDiagnosticTestResult) thisDisplayValue;
          // The CSS class is built from the result code. For example, a code of 1 gives the class
          // "result1", and the same code picks the "Diagnostics.1" label below.
          rowClassname = "result" + thisResult.getResultCode(); //$NON-NLS-1$
        } else {
          rowClassname = "display"; //$NON-NLS-1$
        }
        out.append("<tr class='").append(rowClassname); //$NON-NLS-1$
        out.println("'>"); //$NON-NLS-1$
        // Plain display entries get an empty status cell, so every row keeps three cells.
        if (thisDisplayValue instanceof IDiagnosticTestResult) {
          out.append("<td class='data'>").append( //$NON-NLS-1$
              Messages.getMessage("Diagnostics." + thisResult.getResultCode())); //$NON-NLS-1$
          out.println("</td>"); //$NON-NLS-1$
        } else {
          out.println("<td class='data'>&nbsp;</td>"); //$NON-NLS-1$
        }
        out.append("<td class='data'>").append(thisDisplayValue.getName()); //$NON-NLS-1$
        out.println("</td>"); //$NON-NLS-1$
        String theValue = thisDisplayValue.getValue();
        // If the value is blank, ensure we render at least a & nbsp;
        // so the cell is visible
        if ((theValue != null) && (theValue.trim().length() == 0)) {
          theValue = "&nbsp;"; //$NON-NLS-1$
        }
        out.append("<td class='data fixedwidth'><div class='scroll'>").append(theValue); //$NON-NLS-1$
        out.println("</div></td>"); //$NON-NLS-1$
        out.println("</tr>"); //$NON-NLS-1$
      }
    }
  }

  /**
   * Render the index page in HTML
   * 
   * @param out
   * @param diagnosticList
   */
  private void renderDiagnosticIndex(final PrintWriter out, final List<IDiagnosticTest> diagnosticList) {
    out.println("<table>"); //$NON-NLS-1$
    out.println("<tr>"); //$NON-NLS-1$
    out.append("<td class='header'>").append(Messages.getMessage("Diagnostics.Diagnostics")).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
    out.println("  <td class='header'>"); //$NON-NLS-1$
    out.append("    <a href='").append(servletName).append("?act=rundiagnostics'>").append( //$NON-NLS-1$ //$NON-NLS-2$
        Messages.getMessage("Diagnostics.RunAllDiagnostics")).println("</a>"); //$NON-NLS-1$
    out.append("    <a target='_blank' href='").append(servletName).append("?act=xmldiagnostics'>").append( //$NON-NLS-1$ //$NON-NLS-2$
        Messages.getMessage("Diagnostics.AsXML")).println("</a>"); //$NON-NLS-1$
    out.println("  </td>"); //$NON-NLS-1$    
    out.println("</tr>"); //$NON-NLS-1$
    // Each row links back to this servlet with the test's getId() as diagnosticId. These are the
    // same keys that diagnosticIdMap is filled with.
    for (final IDiagnosticTest thisDiagnostic : diagnosticList) {
      out.println("<tr>"); //$NON-NLS-1$
      out.append("<td class='data'>").append(thisDiagnostic.getName()).println("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
      out.println("<td class='data'>"); //$NON-NLS-1$
      out.append("<a href='").append(servletName).append("?act=rundiagnostic&diagnosticId=").append( //$NON-NLS-1$ //$NON-NLS-2$
          thisDiagnostic.getId()).append("'>").append(Messages.getMessage("Diagnostics.RunDiagnostic")).println("</a>"); //$NON-NLS-1$ //$NON-NLS-2$
      out.append("<a target='_blank' href='").append(servletName).append("?act=xmldiagnostic&diagnosticId=").append( //$NON-NLS-1$ //$NON-NLS-2$
          thisDiagnostic.getId()).append("'>").append(Messages.getMessage("Diagnostics.AsXML")).println("</a>"); //$NON-NLS-1$ //$NON-NLS-2$   
      out.println("</td>"); //$NON-NLS-1$
      out.println("</tr>"); //$NON-NLS-1$
    }
    out.println("</table>"); //$NON-NLS-1$
  }

  /**
   * Render the output as XML
   * 
   * @param action
   * @param out
   * @param diagnosticList
   * @param diagnosticIdMap
   * @param request
   * @param response
   */
  private void renderXml(final String action, final PrintWriter out, final List<IDiagnosticTest> diagnosticList,
      final Map<String, IDiagnosticTest> diagnosticIdMap, final HttpServletRequest request,
      final HttpServletResponse response, final PentahoDscContent dscContent) {
    // action is non-null here because doPost only calls this method when it equals one of the two
    // XML actions.
    if (action.equals("xmldiagnostic")) { //$NON-NLS-1$
      response.setContentType("text/xml"); //$NON-NLS-1$
      // The request parameter name depends on the content. When getExtra() is null, the id is read
      // from "diag" instead of "diagnosticId".
      final String theId = request.getParameter(dscContent.getExtra() != null ? "diagnosticId" : "diag"); //$NON-NLS-1$ //$NON-NLS-2$
      final IDiagnosticTest selectedDiagnostic = diagnosticIdMap.get(theId);
      if (selectedDiagnostic == null) {
        // The error text is printed without an XML document wrapper, after the content type has
        // already been set to text/xml.
        out.print(Messages.getFormattedMessage("Diagnostics.XML_ERROR_MSG", escapeMarkup(theId))); //$NON-NLS-1$
      } else {
        final Document document = DocumentHelper.createDocument();
        final Element parent = document.addElement("services"); //$NON-NLS-1$
        selectedDiagnostic.toXml(parent);
        out.println(document.asXML());
      }
    } else if (action.equals("xmldiagnostics")) { //$NON-NLS-1$
      response.setContentType("text/xml"); //$NON-NLS-1$
      final Document document = DocumentHelper.createDocument();
      // The root element name also depends on the content: "services" when a subject is present,
      // otherwise "xmlservices".
      final Element parent = document.addElement((dscContent.getSubject() != null)?"services":"xmlservices"); //$NON-NLS-1$ //$NON-NLS-2$
      for (final IDiagnosticTest thisDiagnostic : diagnosticList) {
        thisDiagnostic.toXml(parent);
      }
      out.println(document.asXML());
    }
  }

  /**
   * Escape request-supplied text before echoing it into HTML or XML output.
   * 
   * @param text
   */
  private static String escapeMarkup(final String text) {
    // A null input returns null, which callers pass on to message formatting unchanged.
    if (text == null) {
      return null;
    }
    // The initial capacity is the input length. Each escaped character grows the output, for
    // example "a<b" becomes the 6-character "a&lt;b".
    final StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      switch (ch) {
        case '&':
          escaped.append("&amp;"); //$NON-NLS-1$
          break;
        case '<':
          escaped.append("&lt;"); //$NON-NLS-1$
          break;
        case '>':
          escaped.append("&gt;"); //$NON-NLS-1$
          break;
        // Both quote characters are escaped so the result can also be placed inside single- or
        // double-quoted attributes.
        case '\'':
          escaped.append("&#39;"); //$NON-NLS-1$
          break;
        case '"':
          escaped.append("&quot;"); //$NON-NLS-1$
          break;
        default:
          escaped.append(ch);
      }
    }
    return escaped.toString();
  }

}
