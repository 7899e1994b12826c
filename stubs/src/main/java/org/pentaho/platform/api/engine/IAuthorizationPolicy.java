/* Stand-in for the BI host platform's authorization policy: whether the current user may perform an action. */
package org.pentaho.platform.api.engine;

public interface IAuthorizationPolicy {

  boolean isAllowed(String actionName);
}
