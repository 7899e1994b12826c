/*
 * Static helpers that send a serializable object, such as a JMSRequest, as an ObjectMessage to a
 * queue looked up through JNDI. Callers may first set JNDI environment properties, either directly
 * or from a properties file. These are kept in one static field shared by every caller, and while
 * it is unset the default InitialContext is used. Each send opens its own connection, session and
 * sender and closes them in its finally block, so nothing is reused between calls.
 */
package com.calrodor.core.services.messaging;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Utility class that sends messages to JMS queues.
 * Message can be JMSRequest or any other serialized objects.
 */
public class JMSUtil implements Serializable {
  
	private static final long serialVersionUID = -624873621586029221L;
	private final static Log logger = LogFactory.getLog(JMSUtil.class);
	/**
	 * JNDI properties
	 */
	private static Properties jndiProperties;

  public static Log getLogger() {
    return logger;
  }
  
  /**
   * Sets JNDI properties
   * @param props - properties
   */
  public static void setJNDIProperties(Properties props) {
  	// Replaces the properties for all later sends; passing null brings back the default
  	// InitialContext.
  	jndiProperties = props;
  }
  
  /**
   * Loads and sets JNDI properties from @param - properties file
   * @throws IOException 
   * @throws FileNotFoundException 
   */
  public static void setJNDIProperties(String pathToPropertiesFile) throws FileNotFoundException, IOException {
  	// The field is assigned only after load succeeds, so a failed read keeps the earlier
  	// properties, and the stream is closed either way.
  	Properties props = new Properties();
  	FileInputStream fis = new FileInputStream(pathToPropertiesFile);
  	try {
  		props.load(fis);
  		jndiProperties = props;
  	} finally {
  		fis.close();
  	}
  		
  }  
  
  /**
   * Sends JMS request to pentaho.
   */
  public static void sendJMSRequest(String jmsQueueName, String instanceId,
			String solutionName, String actionPath, String actionName, HashMap parameterValues)
		throws JMSException, NamingException, InterruptedException 
  { 
	  // The queue name serves both as the JNDI lookup name and as a field stored in the request
	  // itself.
	  sendObjectMessage(jmsQueueName, new JMSRequest(jmsQueueName, instanceId, solutionName, actionPath, actionName, parameterValues));
  }
  
  
  /**
   * Sends an object message via JMS to the provided JMS Queue
   * @param strQueue
   * @param oSerializeObj
   * @throws JMSException
   * @throws NamingException
   */
  public static void sendObjectMessage(String strQueue, Serializable oSerializeObj ) throws JMSException, NamingException {
    QueueConnectionFactory qcf = null;
    QueueConnection connect = null;
    QueueSender sender = null;
    Queue queue = null;
    QueueSession sessionQ = null;

    getLogger().info("sendObjectMessage : " + oSerializeObj); //$NON-NLS-1$

    try {
    	InitialContext ctx = null;
    	if (jndiProperties == null) {
    		ctx  = new InitialContext();
    	} else {
    		ctx = new InitialContext(jndiProperties);
    	}
      // The factory is always looked up under the fixed name "ConnectionFactory", while the queue
      // is looked up by the caller's name; a NamingException from either lookup goes to the
      // caller.
      qcf = (QueueConnectionFactory) ctx.lookup("ConnectionFactory"); //$NON-NLS-1$
      connect = qcf.createQueueConnection();
      queue = (Queue) ctx.lookup(strQueue);
      // Non-transacted session with automatic acknowledgement.
      sessionQ = connect.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
      connect.start();
      sender = sessionQ.createSender(queue);
      sender.send(sessionQ.createObjectMessage(oSerializeObj));
    } finally {
      
      // Each cleanup step has its own try, so a failure in one does not stop the later ones;
      // cleanup errors are swallowed, while an exception from the send itself still reaches the
      // caller.
      try {
        if (sender != null) {
          sender.close();
        }
      } catch (Exception e) {
        // ignored
      }
      
      try {
        if (sessionQ != null) {
        	sessionQ.commit();
        }
      } catch (Exception e) {
        // ignored
      }

      try {
        if (sessionQ != null) {
          sessionQ.close();
        }
      } catch (Exception e) {
        // ignored
      }

      try {
        if (connect != null) {
          // The connection is stopped before it is closed, and both steps are skipped when it was
          // never created.
          connect.stop();
        }
      } catch (Exception e) {
        // ignored
      }

      try {
        if (connect != null) {
          connect.close();
        }
      } catch (Exception e) {
        // ignored
      }

    }
  }


}
