package com.calrodor.core.services.messaging;

import java.io.Serializable;
import java.util.HashMap;

/*
 * JMSRequest is a simple object that contains a user's request to Pentaho BI Suite.
 * Uses for send user's requests into JMS queue.
 */
public class JMSRequest implements Serializable {
	
	/**
	 * Must match between sending and receiving JVMs, or deserializing a queued message fails.
	 */
	private static final long serialVersionUID = 5765911493758477226L;
	String jmsQueueName;
	String instanceId;
	String solutionName;
	String actionPath;
	String actionName;
	/**
	 * The map travels inside the serialized message, so its keys and values must be serializable
	 * or the send fails.
	 */
	HashMap parameterValues;
	/**
	 * @param jmsQueueName - JMS Queue for sending request
	 * @param instanceId - instanceId in localHost from which user
	 *  wants to receive response in his localHost (http or JMS queue)
	 * @param solutionName - solution's name
	 * @param actionPath - action's path
	 * @param actionName - action name
	 * @param parameterValues - hash map of action's parameters 
	 */
	public JMSRequest(String jmsQueueName, String instanceId,
			String solutionName, String actionPath, String actionName, HashMap parameterValues) {
		super();
		// All references are stored as given. The map is not copied, so later changes by the
		// caller before sending are included.
		this.jmsQueueName = jmsQueueName;
		this.instanceId = instanceId;
		this.solutionName = solutionName;
		this.actionPath = actionPath;
		this.actionName = actionName;
		this.parameterValues = parameterValues;
	}
	
	
	/**
	 * @return the jmsQueueName
	 */
	public String getJmsQueueName() {
		return jmsQueueName;
	}
	/**
	 * @param jmsQueueName the jmsQueueName to set
	 */
	public void setJmsQueueName(String jmsQueueName) {
		this.jmsQueueName = jmsQueueName;
	}
	/**
	 * @return the actionName
	 */
	public String getActionName() {
		return actionName;
	}
	/**
	 * @param actionName the actionName to set
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	/**
	 * @return the actionPath
	 */
	public String getActionPath() {
		return actionPath;
	}
	/**
	 * @param actionPath the actionPath to set
	 */
	public void setActionPath(String actionPath) {
		this.actionPath = actionPath;
	}
	/**
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}
	/**
	 * @param instanceId the instanceId to set
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	/**
	 * @return the parameterValues
	 */
	public HashMap getParameterValues() {
		return parameterValues;
	}
	/**
	 * @param parameterValues the parameterValues to set
	 */
	public void setParameterValues(HashMap parameterValues) {
		this.parameterValues = parameterValues;
	}
	/**
	 * @return the solutionName
	 */
	public String getSolutionName() {
		return solutionName;
	}
	/**
	 * @param solutionName the solutionName to set
	 */
	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}
	
	/**
	 * @return representation of this request as string with ## separator
	 */
	@Override
	public String toString() {
		// Example: queue "Q", instance "i1", solution "s", path "p", name "a" gives
		// "Q##:i1:s$p$a". Parameter values are not included. This text is what the log lines show.
		return jmsQueueName + "##" +":" + instanceId + ":"+solutionName+"$"+actionPath+"$"+actionName;
	}
	

}
