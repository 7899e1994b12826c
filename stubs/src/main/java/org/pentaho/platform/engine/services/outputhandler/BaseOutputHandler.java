/* Stand-in for the BI host platform's base output handler (no member is called). */
package org.pentaho.platform.engine.services.outputhandler;

public abstract class BaseOutputHandler {
}
