/* Stand-in for the BI host platform's start-up listener: sets the application context over the
   solution folder, registers the object factory over the Spring web context and starts the system
   listeners listed in the solution's system/systemListeners.xml. Context parameters:
   solution-path (relative to the webapp or absolute), fully-qualified-server-url and
   pentaho-object-factory (the factory class). */
package org.pentaho.platform.web.http.context;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSystemListener;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class PentahoSystemInitListener implements ServletContextListener {

  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    File solution = new File(context.getInitParameter("solution-path"));
    if (!solution.isAbsolute()) {
      solution = new File(context.getRealPath("/"), solution.getPath());
    }
    String solutionPath = solution.getAbsolutePath();
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(solutionPath,
        context.getInitParameter("fully-qualified-server-url"), context));
    try {
      IPentahoObjectFactory factory = (IPentahoObjectFactory) Class.forName(
          context.getInitParameter("pentaho-object-factory")).newInstance();
      factory.init(null, context);
      PentahoSystem.registerObjectFactory(factory);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    FileSystemXmlApplicationContext listeners = new FileSystemXmlApplicationContext(
        "file:" + new File(solutionPath, "system/systemListeners.xml").getPath());
    PentahoSystem.setSystemListeners((List<IPentahoSystemListener>) listeners.getBean("systemListenersList"));
    PentahoSystem.init(PentahoSystem.getApplicationContext());
  }

  public void contextDestroyed(ServletContextEvent event) {
    PentahoSystem.shutdown();
  }
}
