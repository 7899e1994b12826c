/* Stand-in for the BI host platform's output handler (the stand-in has no action engine to write through it). */
package org.pentaho.platform.engine.core.output;

import java.io.OutputStream;

public class SimpleOutputHandler {

  /**
   * Both arguments are ignored here, unlike the platform's class, which keeps the stream.
   */
  public SimpleOutputHandler(OutputStream out, boolean allowFeedback) {
  }
}
