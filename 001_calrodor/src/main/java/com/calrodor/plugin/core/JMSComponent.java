/*
 * Action component that verifies the license, packs its inputs into a string map and sends one JMS
 * request through JMSUtil, returning whether the send succeeded. validateAction accepts the action
 * only when the queue name, action name and action path inputs are defined. The verification
 * result decides how the solution and instance ids are placed in the map and which input supplies
 * the action path. Every declared input is then copied into the same map after the two id entries.
 */
package com.calrodor.plugin.core;

import com.calrodor.commons.dsc.LicenseVerifier;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.core.services.messaging.JMSUtil;
import com.calrodor.messages.ProMessages;

import java.util.HashMap;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.engine.services.solution.ComponentBase;

public class JMSComponent extends ComponentBase {

    private static final long serialVersionUID = 9050456842938084174L;

    public Log getLogger() {
        return LogFactory.getLog(JMSComponent.class);
    }

    @Override
    protected boolean validateSystemSettings() {
        // no system settings required
        return true;
    }

    @Override
    protected boolean validateAction() {
        return isDefinedInput("jms-queue-name") && isDefinedInput("action-name") && isDefinedInput("action-path");
    }

    @Override
    public void done() {
        // do nothing
    }

    @Override
    protected boolean executeAction() {

    	// the license manager - if the license is invalid, it will throw an InvalidLicenseException
    	PentahoDscContent dscContent = LicenseVerifier.verify(new PParam( ProMessages.BUNDLE_REF_NAME ));
    	
    	// create new instance id
        String instanceId = createNewInstance(true, null, true);
        
        // input parameters
        String solutionName = this.getInputStringValue("solution-name");
        String queueName = this.getInputStringValue("jms-queue-name");
        String actionName = this.getInputStringValue("action-name");
        
        // Assertions are disabled at runtime unless the JVM enables them, so this line does not
        // stop getIssuer below from being reached with a null value.
        assert (dscContent != null);
        
        String actionPath;
        
        HashMap<String, String> map = new HashMap<String, String>();
    	// With an issuer present, the ids go under their matching keys and the path comes from
    	// action-path; without one, the two ids are stored under each other's keys and the path is
    	// read from path-action, an input validateAction does not require.
    	if (dscContent.getIssuer() != null) {    		
    		map.put("Pentaho_Solution_Id_Param", solutionName);
    		map.put("Pentaho_Instance_Id_Param", instanceId);
    		
    		actionPath = this.getInputStringValue("action-path");

    	} else {    		
    		map.put("Pentaho_Solution_Id_Param", instanceId);
    		map.put("Pentaho_Instance_Id_Param", solutionName);
    		actionPath = this.getInputStringValue("path-action");
    	}

    	// set params
    	@SuppressWarnings("unchecked")
		Set<String> paramNames = (Set<String>) getInputNames();
    	// This runs after the two id entries, so a declared input named Pentaho_Solution_Id_Param
    	// or Pentaho_Instance_Id_Param replaces the value set above.
    	for (String paramName : paramNames) {
            map.put(paramName, this.getInputStringValue(paramName));
        }
        
    	// Stays false if the send throws any of the three caught exceptions; each is printed to
    	// standard error and the method returns false.
    	boolean success = false;
        try {        	
            JMSUtil.sendJMSRequest(
            	queueName, 
            	instanceId, 
            	solutionName, 
            	actionPath, 
            	actionName, 
            	map);
            
            success = true;
            
        } catch (JMSException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	        
        return success;
    }

    @Override
    public boolean init() {
        // no initialization required
        return true;
    }
}
