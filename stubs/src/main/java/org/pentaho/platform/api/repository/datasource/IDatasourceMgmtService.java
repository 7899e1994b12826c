/* Stand-in for the BI host platform's data source management service interface (no member is called). */
package org.pentaho.platform.api.repository.datasource;

public interface IDatasourceMgmtService {
}
