/* Stand-in for the BI host platform's REST registration: the resource classes named in the
   init parameter com.sun.jersey.config.property.classnames, and one instance of each class named in
   systemConfigResources, built with the host's system configuration. */
package org.pentaho.platform.web.http.api;

import java.util.Map;

import com.sun.jersey.api.core.ClassNamesResourceConfig;

import org.pentaho.platform.api.engine.ISystemConfig;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class PentahoApiApplication extends ClassNamesResourceConfig {

  public PentahoApiApplication(Map<String, Object> props) throws ReflectiveOperationException {
    super(props);
    Object names = props.get("systemConfigResources");
    if (names != null) {
      for (String name : names.toString().split("[,;\\s]+")) {
        getSingletons().add(Class.forName(name).getConstructor(ISystemConfig.class)
            .newInstance(PentahoSystem.get(ISystemConfig.class)));
      }
    }
  }
}
