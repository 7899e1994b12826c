/* Stand-in for the BI host platform's action component base: inputs by name, and the instance the action runs in. */
package org.pentaho.platform.engine.services.solution;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

public abstract class ComponentBase {

  private Map<String, Object> inputs = new HashMap<String, Object>();

  public abstract Log getLogger();

  protected abstract boolean validateSystemSettings();

  protected abstract boolean validateAction();

  protected abstract boolean executeAction();

  public abstract boolean init();

  public abstract void done();

  /**
   * Sets the action's inputs, as the action definition would.
   */
  public void setInputs(Map<String, Object> inputs) {
    this.inputs = inputs;
  }

  public boolean isDefinedInput(String inputName) {
    return inputs.containsKey(inputName);
  }

  public String getInputStringValue(String inputName) {
    Object value = inputs.get(inputName);
    return value == null ? null : value.toString();
  }

  public Set getInputNames() {
    return inputs.keySet();
  }

  /**
   * @return the id of a new action instance
   */
  public String createNewInstance(boolean persisted, Map parameters, boolean forceImmediateWrite) {
    return UUID.randomUUID().toString();
  }
}
