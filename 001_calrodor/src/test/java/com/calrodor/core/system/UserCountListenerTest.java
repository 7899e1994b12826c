/*
 * Runs an embedded Jetty server with session support, a UserCountListener and a servlet that opens
 * or ends sessions, then checks the UsageMonitor the listener stores in the servlet context. Two
 * GETs without cookies create two sessions. A DELETE carrying the first session's cookie
 * invalidates that session, after which the current count falls to one while the recorded maximum
 * stays at two.
 */
package com.calrodor.core.system;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class UserCountListenerTest {

  /** Opens a session on GET and closes the caller's session on DELETE. */
  public static class SessionServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Passing true creates a session when the request has none, which makes Jetty send a
      // Set-Cookie header.
      req.getSession(true);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // The DELETE must carry an existing session cookie. Invalidating the session raises the
      // servlet session-destroyed event for the registered listeners.
      req.getSession(false).invalidate();
    }
  }

  /**
   * Sends one request and returns the name=value part of any Set-Cookie header, or null if there
   * is none. Passing that value back as cookie makes a later request join the same session.
   */
  private static String request(int port, String method, String cookie) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/session").openConnection();
    c.setRequestMethod(method);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    // Reading the response code sends the request and waits for the answer, so the headers are
    // available on the next line.
    c.getResponseCode();
    String setCookie = c.getHeaderField("Set-Cookie");
    // Cuts off cookie attributes: JSESSIONID=abc;Path=/ becomes JSESSIONID=abc.
    return setCookie == null ? null : setCookie.split(";")[0];
  }

  @Test
  public void sessionsChangeTheCountAndTheMaximumFollows() throws Exception {
    // Port 0 asks for any free port; the real port is read from the connector after start.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addEventListener(new UserCountListener());
    context.addServlet(SessionServlet.class, "/session");
    server.setHandler(context);
    server.start();
    try {
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      // The monitor is read from the context attribute the listener sets. The test relies on that
      // attribute being present once the server has started.
      UsageMonitor monitor = (UsageMonitor) context.getServletContext().getAttribute(UserCountListener.USAGE_MONITOR_ATTRIBUTE);
      String first = request(port, "GET", null);
      // The second GET sends no cookie, so it opens a separate session and the count reaches 2.
      request(port, "GET", null);
      assertEquals("<user-count>2</user-count><max-users>2</max-users>", monitor.toXml());
      request(port, "DELETE", first);
      assertEquals(1, monitor.getCurrentUsers());
      assertEquals("<user-count>1</user-count><max-users>2</max-users>", monitor.toXml());
    } finally {
      server.stop();
    }
  }
}
