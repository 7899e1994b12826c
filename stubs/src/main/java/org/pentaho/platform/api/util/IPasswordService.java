/* Stand-in for the BI host platform's password service interface (no member is called). */
package org.pentaho.platform.api.util;

public interface IPasswordService {
}
