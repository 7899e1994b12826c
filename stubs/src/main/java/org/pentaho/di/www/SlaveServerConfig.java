/* Stand-in for the ETL server's slave server configuration: the file it was read from. */
package org.pentaho.di.www;

public class SlaveServerConfig {

  private final String filename;

  public SlaveServerConfig(String filename) {
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }
}
