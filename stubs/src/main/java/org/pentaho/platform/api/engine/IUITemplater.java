/* Stand-in for the BI host platform's page templater: splits a template around its content. */
package org.pentaho.platform.api.engine;

public interface IUITemplater {

  String[] breakTemplate(String templateName, String title, IPentahoSession session);
}
