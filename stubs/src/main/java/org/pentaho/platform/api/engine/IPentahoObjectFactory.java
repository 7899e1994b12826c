/* Stand-in for the BI host platform's object factory interface. */
package org.pentaho.platform.api.engine;

public interface IPentahoObjectFactory {

  <T> T get(Class<T> interfaceClass, IPentahoSession session) throws ObjectFactoryException;

  <T> T get(Class<T> interfaceClass, String key, IPentahoSession session) throws ObjectFactoryException;

  void init(String configFile, Object context);
}
