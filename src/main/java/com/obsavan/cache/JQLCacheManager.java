/*
 * Declares a key/value cache that can be scoped per function name, overloads that take no name,
 * and a call that discards and rebuilds one cache.
 */
package com.obsavan.cache;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.sf.ehcache.Cache;

public interface JQLCacheManager
{
	public void addToCache(Object key, Object value,String fnName,ActiveObjects ao);

	public Object getElementFromCache(Object key,String fnName,ActiveObjects ao);

	public void addToCache(Object key, Object value);

	public Object getElementFromCache(Object key);

	public Cache reCreateCache(String fnName,ActiveObjects ao);
}
