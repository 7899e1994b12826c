/* Stand-in for the BI host platform's output handler writing action output to a stream. */
package org.pentaho.platform.engine.core.output;

import java.io.OutputStream;

public class SimpleOutputHandler {

  private final OutputStream out;

  public SimpleOutputHandler(OutputStream out, boolean allowFeedback) {
    this.out = out;
  }

  public OutputStream getOutputStream() {
    return out;
  }
}
