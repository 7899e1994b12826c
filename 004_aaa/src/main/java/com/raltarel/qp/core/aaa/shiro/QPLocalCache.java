package com.raltarel.qp.core.aaa.shiro;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;

/**
 * Shiro apache shiro.cache.Cache implementation using local ConcurrentHashMap for caching.
 */
public class QPLocalCache implements Cache {

    /**
     * ConcurrentHashMap rejects null keys and values, so get, put and remove with null throw
     * instead of being ignored.
     */
    private ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * @return the value mapped with the key or null if the key does not exist
     * in Cache.
     * @throws CacheException if any error occurs while processing this method.
     */
    public Object get(Object key) throws CacheException {
        return cache.get(key);
    }

    /**
     * Maps a value to the key. The mapped value should be returned whenever
     * {@link #get} is called with these keys.
     *
     * @param key   the key that should be associated with the value.
     * @param value the value that should be received via the key.
     * @return the value previously associated with <tt>key</tt>, or null if there was none.
     * @throws CacheException if any error occurs while processing this method.
     */
    public Object put(Object key, Object value) throws CacheException {
        return cache.put(key, value);
    }

    /**
     * Removes the cached value that is mapped on the key.
     * Does nothing if there is no mapping between the key and an
     * value from the cache.
     *
     * @param key the key you want to remove
     * @throws CacheException if there is any error accessing the cache.
     */
    @Override
    public Object remove(Object key) throws CacheException {
        return cache.remove(key);
    }

    /**
     * Clear all cache.
     *
     * @throws CacheException if any error occurs while processing this method.
     */
    public void clear() throws CacheException {
        cache.clear();
    }

    /**
     * @return size of cache.
     */
    public int size() {
        return cache.size();
    }

    @Override
    public Set keys() {
        // The key set is a live view, so later puts and removes show up in it.
        return ((AbstractMap) cache).keySet();
    }

    /**
     * @return collection of the cached values of this cache at the moment.
     */
    public Collection values() {
        return cache.values();
    }
}
