/* Stand-in for the BI host platform's tenant interface. */
package org.pentaho.platform.api.mt;

public interface ITenant {

  String getId();
}
