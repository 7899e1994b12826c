/* Stand-in for the BI host platform's system settings: values read from the XML files of the solution's system folder. */
package org.pentaho.platform.api.engine;

import java.util.List;

import org.dom4j.Document;

public interface ISystemSettings {

  String getSystemSetting(String path, String defaultValue);

  String getSystemSetting(String settingsFile, String path, String defaultValue);

  List getSystemSettings(String path);

  List getSystemSettings(String settingsFile, String path);

  Document getSystemSettingsDocument(String actionPath);
}
