/* Stand-in for the BI host platform's result set meta data. */
package org.pentaho.commons.connection;

public interface IPentahoMetaData {

  Object[][] getColumnHeaders();

  Object[][] getRowHeaders();
}
