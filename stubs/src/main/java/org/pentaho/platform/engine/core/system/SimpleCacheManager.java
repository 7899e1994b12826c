/* Stand-in for the BI host platform's cache manager: regions held in memory. */
package org.pentaho.platform.engine.core.system;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.ICacheManager;

public class SimpleCacheManager implements ICacheManager {

  private final Map<String, Map<Object, Object>> regions = new ConcurrentHashMap<String, Map<Object, Object>>();

  public void putInRegionCache(String region, Object key, Object value) {
    Map<Object, Object> entries = regions.get(region);
    if (entries == null) {
      entries = new ConcurrentHashMap<Object, Object>();
      regions.put(region, entries);
    }
    entries.put(key, value);
  }

  public Set getAllEntriesFromRegionCache(String region) {
    Map<Object, Object> entries = regions.get(region);
    return entries == null ? null : new HashMap<Object, Object>(entries).entrySet();
  }
}
