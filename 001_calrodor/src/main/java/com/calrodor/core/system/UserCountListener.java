/*
 * Servlet listener that keeps one UsageMonitor in the servlet context under
 * USAGE_MONITOR_ATTRIBUTE, created when the context starts and removed when it ends. Each HTTP
 * session creation or destruction increments or decrements the monitor's count. Session events
 * that arrive while no monitor is present are ignored.
 */
package com.calrodor.core.system;

import java.io.Serializable;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@SuppressWarnings("serial")
public class UserCountListener implements Serializable, ServletContextListener, HttpSessionListener {
	private static final long serialVersionUID = 8291936027432293760L;
	/**
	 * PentahoEEVersionCheckDataProvider reads the monitor back under this same name.
	 */
	public final static String USAGE_MONITOR_ATTRIBUTE = "USAGE_MONITOR";

	public UserCountListener() {
		super();
	}

	public synchronized void contextInitialized(ServletContextEvent e) {
		e.getServletContext().setAttribute(USAGE_MONITOR_ATTRIBUTE, new UsageMonitor());
	}

	public void sessionCreated(HttpSessionEvent hse) {
		UsageMonitor um = (UsageMonitor) hse.getSession().getServletContext().getAttribute(
		    USAGE_MONITOR_ATTRIBUTE);
		if (um != null)
			um.incrementUsers();
	}

	public void sessionDestroyed(HttpSessionEvent hse) {
		UsageMonitor um = (UsageMonitor) hse.getSession().getServletContext().getAttribute(
				USAGE_MONITOR_ATTRIBUTE);
		if (um != null)
			um.decrementUsers();
	}

	public synchronized void contextDestroyed(ServletContextEvent e) {
		// After removal, later session events find no monitor and skip counting.
		e.getServletContext().removeAttribute(USAGE_MONITOR_ATTRIBUTE);
	}
}
