/* Stand-in for the BI host platform's Spring object factory: beans looked up by key, by the interface's simple name, or by type. */
package org.pentaho.platform.engine.core.system.objfac;

import java.util.Map;

import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ObjectFactoryException;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringPentahoObjectFactory implements IPentahoObjectFactory {

  protected ApplicationContext beanFactory;

  private final String name;

  protected AbstractSpringPentahoObjectFactory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public <T> T get(Class<T> interfaceClass, IPentahoSession session) throws ObjectFactoryException {
    return get(interfaceClass, null, session);
  }

  public <T> T get(Class<T> interfaceClass, String key, IPentahoSession session) throws ObjectFactoryException {
    try {
      String id = key != null && beanFactory.containsBean(key) ? key : interfaceClass.getSimpleName();
      if (beanFactory.containsBean(id)) {
        return interfaceClass.cast(beanFactory.getBean(id));
      }
      Map beans = beanFactory.getBeansOfType(interfaceClass);
      if (!beans.isEmpty()) {
        return interfaceClass.cast(beans.values().iterator().next());
      }
    } catch (BeansException e) {
      throw new ObjectFactoryException(name + ": " + interfaceClass.getName(), e);
    }
    throw new ObjectFactoryException(name + ": no object for " + interfaceClass.getName(), null);
  }
}
