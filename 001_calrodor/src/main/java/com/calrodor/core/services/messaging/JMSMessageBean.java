/*
 * A message-driven bean that receives JMS object messages and, for each one carrying a JMSRequest,
 * runs the named Pentaho action in a new standalone session. ejbCreate opens and starts a queue
 * connection and session from the factory bound at jms/QCF, and ejbRemove closes them. onMessage
 * loads the DSC content, unwraps the payload and hands it to handleRequest, which wraps the
 * request's parameters, builds a request handler and runs the action between systemEntryPoint and
 * systemExitPoint. Failures in either method are logged or printed, never thrown to the caller.
 */
package com.calrodor.core.services.messaging;

import com.calrodor.commons.dsc.DscContentLoader;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IRuntimeContext;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.util.UUIDUtil;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.http.request.HttpWebServiceRequestHandler;

/*
 * JMS MessageDrivenBean that executes user's requests
 */
@SuppressWarnings("serial")
public class JMSMessageBean implements MessageDrivenBean, MessageListener {
  
	private static final long serialVersionUID = 1384625589070761087L;
	private static Log logger = LogFactory.getLog(JMSMessageBean.class);
    /**
     * Set by the container through setMessageDrivenContext and cleared again in ejbRemove.
     */
    private MessageDrivenContext messageDrivenContext = null;
    /**
     * JMS Connection used to get and close queue's session 
     */
    private QueueConnection queueConnection;
    /**
     * JMS Session opened on the queue connection
     */
    private QueueSession queueSession;

    public JMSMessageBean() {
        super();
    }

    protected MessageDrivenContext getMessageDrivenContext() {
        return messageDrivenContext;
    }

    public void setMessageDrivenContext(MessageDrivenContext mdc) {
        messageDrivenContext = mdc;
    }

    /**
     * Any failure in setupPTP is logged and rethrown wrapped in EJBException, so the container
     * sees a system exception instead of a half-built bean.
     */
    public void ejbCreate() {
        try {
            setupPTP();
        } catch (Exception e) {
            logger.error(ProMessages.getInstance().getString("JMSMessageBean.0"), e);//$NON-NLS-1$
            throw new EJBException(ProMessages.getInstance().getString("JMSMessageBean.1"), e);//$NON-NLS-1$
        }
    }

    /**
     * Closes the session before the connection and skips either one if it was never opened; a
     * JMSException is logged, not thrown.
     */
    public void ejbRemove() {
        messageDrivenContext = null;

        try {
        	if (queueSession != null)
        		queueSession.close();
        	if (queueConnection != null)
        		queueConnection.close();
        } catch (JMSException e) {
        	logger.error(ProMessages.getInstance().getString("JMSMessageBean.2"), e); //$NON-NLS-1$
        }
    }

    /**
     * Uses the component-local JNDI name, a non-transacted auto-acknowledge session, and starts
     * the connection so it can deliver messages.
     */
    private void setupPTP() throws JMSException, NamingException {
        InitialContext ic = new InitialContext();
        QueueConnectionFactory qcf = (QueueConnectionFactory) ic.lookup("java:comp/env/jms/QCF"); //$NON-NLS-1$
        queueConnection = qcf.createQueueConnection();
        queueSession = queueConnection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

        queueConnection.start();

    }

    /*
     * Handles JMS request. 
     */
    public void onMessage(Message msg) {
    	// loads the DSC content before handling the message
        DscContentLoader.loadContent(new PParam(ProMessages.BUNDLE_REF_NAME));
        try {
        	// The cast assumes an ObjectMessage; any other message type throws ClassCastException,
        	// which the catch below logs, and payloads that are not a JMSRequest are only logged.
        	Serializable msgObj = ((ObjectMessage) msg).getObject();
        	logger.info(ProMessages.getInstance().getString("JMSMessageBean.3") + msgObj); //$NON-NLS-1$
        	if(msgObj instanceof JMSRequest) {
        		handleRequest((JMSRequest)msgObj);
        	}
        } catch (Throwable t) {
        	// Catching Throwable means onMessage never throws, whatever the payload or the action
        	// does.
        	logger.error(ProMessages.getInstance().getString("JMSMessageBean.4"), t); //$NON-NLS-1$
        }
    }
    
    public void handleRequest(JMSRequest request)
    {
        // Paired with systemExitPoint in the finally block, so the exit call runs even when the
        // action fails.
        PentahoSystem.systemEntryPoint();
        try {
            String instanceId = request.getInstanceId();
            String actionPath = request.getActionPath();
            String actionName = request.getActionName();
            String solutionName = request.getSolutionName();
            HashMap parameterValues = request.getParameterValues();
            // Requests always run under the JVM's default locale, not one sent with the request.
            LocaleHelper.setLocale(Locale.getDefault());

            // A fresh UUID per call gives each message its own session id, for example
            // "JMSMessageBean-" followed by the UUID string; processId is built the same way from
            // the request's class name.
            String sessionId = "JMSMessageBean-" + UUIDUtil.getUUIDAsString(); //$NON-NLS-1$
            StandaloneSession session = new StandaloneSession("JMSMessageBean", sessionId); //$NON-NLS-1$
            String processId = request.getClass().getName() + UUIDUtil.getUUIDAsString();
            
            // Built with a null OutputStream; nothing in this method reads the action's output.
            SimpleOutputHandler outputHandler = new SimpleOutputHandler((OutputStream) null, false);
            SimpleParameterProvider parameterProvider = new SimpleParameterProvider(parameterValues);
            
            HttpWebServiceRequestHandler requestHandler = new HttpWebServiceRequestHandler(session, instanceId, outputHandler, parameterProvider, null); 
            
            requestHandler.setProcessId(processId);
            // Joins solution, path and name with '/', so solution "samples", path "reports" and
            // name "sales.xaction" give "samples/reports/sales.xaction".
            requestHandler.setActionPath(solutionName + '/' + actionPath +'/'+actionName);
            IRuntimeContext context = null;
            try {
                context = requestHandler.handleActionRequest(0, 0);
            } finally {
                // The runtime context is disposed whenever one was returned, even when later code
                // throws.
                if (context != null) {
                    context.dispose();
                }
            }
        } catch (Throwable t) {
            // Failures go to standard error, not to the class logger; the finally block still runs
            // after this return.
            t.printStackTrace(System.err);
            return;
        } finally {
            // now clear the system nicely
            PentahoSystem.systemExitPoint();
        }

    }

}
