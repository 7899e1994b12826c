/* Stand-in for the BI host platform's platform messages. */
package org.pentaho.platform.util.messages;

public class Messages extends MessagesBase {

  private static final Messages INSTANCE = new Messages();

  private Messages() {
    super("org.pentaho.platform.util.messages.messages");
  }

  public static Messages getInstance() {
    return INSTANCE;
  }
}
