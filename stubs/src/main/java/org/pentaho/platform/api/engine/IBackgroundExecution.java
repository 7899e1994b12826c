/* Stand-in for the BI host platform's IBackgroundExecution service interface (no member is called). */
package org.pentaho.platform.api.engine;

public interface IBackgroundExecution {
}
