/*
 * Keeps a shared registry of deployed web applications and notifies one observer when they come
 * and go. As a servlet context listener it builds an ApplicationObservable from each application's
 * init parameters, with defaults for any that are missing. It stores the entry in a static map
 * keyed by context path without the leading slash. Undeploying removes the entry under the same
 * key. Registration, removal and subscription go through the lazily created shared instance.
 * registerSubscriber installs the single observer and replays every application already
 * registered, so the subscriber also sees applications deployed before it subscribed.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPApplicationRegistry implements ServletContextListener {
	private static final Logger log = LoggerFactory.getLogger("ApplicationRegistry");

	/**
	 * Created on the first getInstance call; container-created listener instances hand their work
	 * to it.
	 */
	protected static QPApplicationRegistry myself;
	/**
	 * Holds one observer at a time; a later registerSubscriber replaces the earlier one.
	 */
	protected static Observer observer;
	/**
	 * Static, so every instance shares the same entries; keys are context paths such as "orders",
	 * not application ids.
	 */
	protected final static HashMap<String,ApplicationObservable> applicationMap = new HashMap<String,ApplicationObservable>(100);

	public static final String APP_ID = "applicationId";
	public static final String CONTEXT = "context";
	public static final String ENABLED = "enabled";
	public static final String CENTRAL_APP = "centralApplication";
	public static final String BRANCH_APP = "branchApplication";
	public static final String VERSION = "version";
	public static final String VIEW_INDEX = "viewIndex";

	/**
	 * Defaults for missing parameters are enabled=true, centralApplication=true,
	 * branchApplication=true, version=1 and viewIndex=100.
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent){
		try {
			ServletContext applicationServletContext = servletContextEvent.getServletContext();
			String id = applicationServletContext.getInitParameter(APP_ID);
			if ((id != null) && (id.length() > 0) && !applicationMap.containsKey(id)) {
				//We have an ID set, move on!
				ApplicationObservable app = new ApplicationObservable();
				app.set(APP_ID, id);
				String context = applicationServletContext.getContextPath();
				// "/orders" becomes "orders"; the root context "" stays "".
				if(context.startsWith("/")){
					context = context.substring(1);
				}
				app.set(CONTEXT, context);

				//Check if the application is enabled
				boolean enabled = true;
				String param = applicationServletContext.getInitParameter(ENABLED);
				if(param != null){
					try{
						// parseBoolean does not throw: anything other than "true" in any letter
						// case yields false, so "yes" disables the application.
						enabled = Boolean.parseBoolean(param);
					} catch(Exception exc){}
				}
				app.set(ENABLED, enabled);

				boolean central = true;
				param = applicationServletContext.getInitParameter(CENTRAL_APP);
				if(param != null){
					try{
						central = Boolean.parseBoolean(param);
					} catch(Exception exc){}
				}
				app.set(CENTRAL_APP, central);

				boolean branchApp = true;
				param = applicationServletContext.getInitParameter(BRANCH_APP);
				if(param != null){
					try{
						branchApp = Boolean.parseBoolean(param);
					} catch(Exception exc){}
				}
				app.set(BRANCH_APP, branchApp);

				// Set application version
				int version = 1;
				param = applicationServletContext.getInitParameter(VERSION);
				if(param != null){
					try{
						// A non-numeric value such as "v2" throws NumberFormatException, which is
						// swallowed, so the default of 1 is kept.
						version = Integer.parseInt(param);
					} catch(Exception exc){}
				}
				app.set(VERSION, version);

				// Set the view index
				int viewIndex = 100;
				param = applicationServletContext.getInitParameter(VIEW_INDEX);
				if(param != null){
					try{
						viewIndex = Integer.parseInt(param);
					} catch(Exception exc){}
				}
				app.set(VIEW_INDEX, viewIndex);

				// Registers on the shared instance rather than on this listener instance.
				getInstance().registerApplication(app);
			}
		} catch(Exception e ){
			// Failures are logged only at debug level, so the deployment continues without a
			// registry entry.
			if (log.isDebugEnabled()) {
				log.debug("Failed to automatically register application.", e);
			}
		}
	}

	/**
	 * A null event, servlet context or context path is ignored without any error.
	 */
	public void contextDestroyed(ServletContextEvent servletContextEvent){
		if(servletContextEvent != null){
			ServletContext applicationServletContext = servletContextEvent.getServletContext();
			if(applicationServletContext !=null){
				// Keys were stored without the leading slash, so it is stripped here too.
				String context = applicationServletContext.getContextPath();
				if(context != null){
					context = context.startsWith("/") ? context.substring(1) : context;
					getInstance().unRegisterApplication(context);
				}
			}
		}
	}

	public static final QPApplicationRegistry getInstance(){
		if(myself == null){
			myself = new QPApplicationRegistry();
		}
		return myself;
	}

	/**
	 * Stores the entry under its CONTEXT value, so registering the same context again replaces the
	 * earlier entry. An exception from the observer is logged, and the entry stays registered.
	 */
	public final synchronized void registerApplication(ApplicationObservable application){
		applicationMap.put((String)application.get(CONTEXT), application);
		if(observer != null){
			try {
				observer.update(application, "REGISTER");
			} catch(Exception e){
				log.debug("Could not update observer {} : {}", observer, e.getMessage());
			}
		}
	}

	/**
	 * An unknown context is ignored, and the observer is not notified.
	 */
	public final synchronized void unRegisterApplication(String context){
		ApplicationObservable applicationObservable = applicationMap.get(context);
		if(applicationObservable != null){
			applicationMap.remove(context);
			if(observer != null){
				try {
					observer.update(applicationObservable, "UNREGISTER");
				} catch(Exception e){
					log.debug("Could not update observer {} : {}", observer, e.getMessage());
				}
			}
		}
	}

	public synchronized void registerSubscriber(Observer subscriber){
		if(subscriber != null){
			// Replaces any earlier observer, then replays each registered application with a null
			// argument instead of "REGISTER". Exceptions from the replay are not caught here.
			observer = subscriber;
			for(String id : applicationMap.keySet()){
				subscriber.update(applicationMap.get(id), null);
			}
		}
	}

	/**
	 * Holds an application's data as key-value pairs. Its Observable base only serves as the
	 * object passed to Observer.update; setChanged and notifyObservers are not called in this
	 * code.
	 */
	public class ApplicationObservable extends Observable {
		HashMap<String,Object> applicationData = new HashMap<String,Object>();

		public void set(String key, Object value){
			applicationData.put(key, value);
		}

		public Object get(String key){
			return applicationData.get(key);
		}

		/**
		 * Returns the HashMap's live key view, so it reflects later set calls.
		 */
		public Set<String> keys(){
			return applicationData.keySet();
		}
	}
}
