/* Stand-in for the BI host platform's action parameter. */
package org.pentaho.platform.api.engine;

import org.pentaho.commons.connection.IPentahoResultSet;

public interface IActionParameter {

  IPentahoResultSet getValueAsResultSet();
}
