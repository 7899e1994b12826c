/* Stand-in for the BI host platform's IAclVoter service interface (no member is called). */
package org.pentaho.platform.api.engine;

public interface IAclVoter {
}
