package com.raltarel.qp.core.aaa.shiro;

import java.util.HashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro apache Cache manager implementation using local HashMap for caching.
 */
public class QPLocalCacheManager implements CacheManager {
    private static final Logger log = LoggerFactory.getLogger(QPLocalCacheManager.class);
    private static final String AUTHORIZATION_CACHE_KEY_SUFFIX = ".authorizationCache";
    /**
     * The map is static, so every manager instance shares the same caches by name. It is a plain
     * HashMap, so two threads creating the same cache concurrently can each make one.
     */
    private static HashMap<String, QPLocalCache> cacheMap = new HashMap();

    /**
     * @return The cache for the provided <code>name</code> - if none exists, one is createed and then returned.
     * @throws org.apache.shiro.cache.CacheException if there is a problem acquiring an existing or creating a new cache.
     */
    @Override
    public <K, V> Cache<K, V> getCache(String name) throws CacheException {
        QPLocalCache cache = cacheMap.get(name);
        if (cache == null) {
            cache = new QPLocalCache();
            cacheMap.put(name, cache);
        }
        return cache;
    }

    /**
     * Clears all cached user authorization information.
     */
    public static void clearAuthorizationCache() {
        // Each realm names its cache after itself, for example "agentRealm.authorizationCache".
        for (String authorizationCacheName : cacheMap.keySet()) {
            if (authorizationCacheName.endsWith(AUTHORIZATION_CACHE_KEY_SUFFIX)) {
                cacheMap.get(authorizationCacheName).clear();
                if (log.isDebugEnabled()) {
                    log.debug("Cleared {}", authorizationCacheName);
                }
            }
        }
    }
}
