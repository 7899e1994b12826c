package com.calrodor.pdi.www;

import org.pentaho.di.www.SlaveServerConfig;

/**
 * Wraps the current slave server configuration and keeps the name of the file it was read from,
 * so the role bindings can be loaded from that file.
 */
public class SlaveServerConfigWrapper extends SlaveServerConfig {

  private final SlaveServerConfig wrapped;

  public SlaveServerConfigWrapper(SlaveServerConfig config) {
    // Only the filename passes to the superclass; every other setting stays on the wrapped config,
    // reached through getWrapped.
    super(config.getFilename());
    this.wrapped = config;
  }

  public SlaveServerConfig getWrapped() {
    return wrapped;
  }
}
