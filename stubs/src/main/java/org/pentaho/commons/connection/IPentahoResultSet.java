/* Stand-in for the BI host platform's result set. */
package org.pentaho.commons.connection;

public interface IPentahoResultSet {

  Object[] next();

  IPentahoResultSet memoryCopy();

  IPentahoMetaData getMetaData();
}
