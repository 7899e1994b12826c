/* Stand-in for the BI host platform's version check data provider: the subclass adds the extra information. */
package org.pentaho.platform.util.versionchecker;

import java.util.HashMap;
import java.util.Map;

public class PentahoVersionCheckDataProvider {

  public Map getExtraInformation() {
    return new HashMap();
  }
}
