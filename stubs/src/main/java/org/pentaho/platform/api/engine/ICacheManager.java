/* Stand-in for the BI host platform's cache manager: named regions of key/value entries. */
package org.pentaho.platform.api.engine;

import java.util.Set;

public interface ICacheManager {

  void putInRegionCache(String region, Object key, Object value);

  Set getAllEntriesFromRegionCache(String region);
}
