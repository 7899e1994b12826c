/* Stand-in for the BI host platform's system settings: XML files read with dom4j; pentaho.xml paths are relative to its root. */
package org.pentaho.platform.engine.core.system;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.pentaho.platform.api.engine.ISystemSettings;

public abstract class SystemSettings implements ISystemSettings {

  public static final String PENTAHOSETTINGSFILENAME = "pentaho.xml";

  /**
   * @return the settings file of that name
   */
  protected abstract File getFile(String settingsFile);

  public Document getSystemSettingsDocument(String settingsFile) {
    File file = getFile(settingsFile);
    if (!file.isFile()) {
      return null;
    }
    try {
      SAXReader reader = new SAXReader();
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader.read(file);
    } catch (Exception e) {
      return null;
    }
  }

  public String getSystemSetting(String path, String defaultValue) {
    return getSystemSetting(PENTAHOSETTINGSFILENAME, "pentaho-system/" + path, defaultValue);
  }

  public String getSystemSetting(String settingsFile, String path, String defaultValue) {
    Document doc = getSystemSettingsDocument(settingsFile);
    Node node = doc == null ? null : doc.selectSingleNode(path);
    return node == null ? defaultValue : node.getText();
  }

  public List getSystemSettings(String path) {
    return getSystemSettings(PENTAHOSETTINGSFILENAME, "pentaho-system/" + path);
  }

  public List getSystemSettings(String settingsFile, String path) {
    Document doc = getSystemSettingsDocument(settingsFile);
    return doc == null ? null : doc.selectNodes(path);
  }
}
