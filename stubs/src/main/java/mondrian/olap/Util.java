/* Stand-in for the OLAP engine's utilities: the connect-string property list. */
package mondrian.olap;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {

  public static class PropertyList {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public String get(String key) {
      return map.get(key);
    }

    public String put(String key, String value) {
      return map.put(key, value);
    }
  }
}
