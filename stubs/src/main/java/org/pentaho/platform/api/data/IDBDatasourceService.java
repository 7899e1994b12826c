/* Stand-in for the BI host platform's data source service interface (no member is called). */
package org.pentaho.platform.api.data;

public interface IDBDatasourceService {
}
