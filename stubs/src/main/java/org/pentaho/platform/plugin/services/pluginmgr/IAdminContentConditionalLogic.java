/* Stand-in for the BI host platform's admin content logic: 0 redirects to the admin content, 1 goes on, 2 denies. */
package org.pentaho.platform.plugin.services.pluginmgr;

public interface IAdminContentConditionalLogic {

  int validate();
}
