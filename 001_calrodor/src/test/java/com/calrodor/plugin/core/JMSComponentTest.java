/*
 * Gives JMSComponent a queue name and an action name and path, then expects executeAction to throw
 * InvalidLicenseException, because no license can verify and the component must stop at its
 * license check.
 */
package com.calrodor.plugin.core;

import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.calrodor.commons.dsc.InvalidLicenseException;

public class JMSComponentTest {

  @Test
  public void executeActionStopsAtItsLicenceGate() {
    JMSComponent component = new JMSComponent();
    Map<String, Object> inputs = new HashMap<String, Object>();
    inputs.put("jms-queue-name", "pentaho.requests");
    inputs.put("action-name", "sales.xaction");
    inputs.put("action-path", "reports");
    component.setInputs(inputs);
    try {
      component.executeAction();
      fail();
    } catch (InvalidLicenseException expected) {
    }
  }
}
