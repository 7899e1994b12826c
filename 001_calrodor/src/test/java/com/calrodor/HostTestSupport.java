package com.calrodor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.pentaho.platform.api.engine.IPentahoSystemListener;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.calrodor.platform.web.http.context.WebSpringPentahoObjectFactory;

/**
 * The host platform as the start sets it up: a copy of the start's solution folder, the object
 * factory over the Spring beans of platform-beans.xml, and the system initialised.
 */
public class HostTestSupport {

  /**
   * Returns the temporary copy, so tests can write into the solution without changing the source
   * folder.
   */
  public static File startPlatform() throws Exception {
    File solution = Files.createTempDirectory("solution").toFile();
    // Relative to the working directory, so tests must run from a sibling folder of server.
    Path from = new File("../server/pentaho-solutions").toPath();
    // Files.walk lists each directory before its contents, so parents exist before files are
    // copied in; the stream is closed to release directory handles.
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Resolving the relative path as a string keeps it valid when the temporary folder is on
        // another file system.
        Path to = solution.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(to);
        } else {
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // Registered before init, so initialisation finds the platform objects through the factory.
    ServletContext servletContext = objectFactory("platform-beans.xml");
    // An empty list, so init starts no system listeners.
    PentahoSystem.setSystemListeners(new ArrayList<IPentahoSystemListener>());
    // The solution path is the copy, so anything written during the tests lands in the temporary
    // folder.
    PentahoSystem.init(new StandaloneApplicationContext(solution.getPath(), "http://localhost:8080/businessintelligence/", servletContext));
    return solution;
  }

  /**
   * A servlet context with a Spring web context over the beans resource, and the object factory
   * over it registered.
   */
  public static ServletContext objectFactory(String beansResource) {
    ServletContext servletContext = new ServletContextHandler().getServletContext();
    XmlWebApplicationContext beans = new XmlWebApplicationContext();
    beans.setServletContext(servletContext);
    beans.setConfigLocations(new String[] {"classpath:" + beansResource});
    // Loads the bean definitions; a resource missing from the classpath makes this throw.
    beans.refresh();
    // Stored under Spring's root attribute before the factory is initialised with this context.
    servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, beans);
    WebSpringPentahoObjectFactory factory = new WebSpringPentahoObjectFactory();
    factory.init(null, servletContext);
    PentahoSystem.registerObjectFactory(factory);
    return servletContext;
  }

  /** Makes the thread run as the user of the start's user store. */
  public static void runAs(String user) {
    SecurityHelper.getInstance().becomeUser(user);
  }
}
