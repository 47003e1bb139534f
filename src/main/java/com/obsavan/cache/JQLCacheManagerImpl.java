/*
 * Caches JQL function results in Ehcache. A function with its own delay gets a cache named after
 * it, and all others share one common cache. Caches are created on first write and expire entries
 * after the delay in seconds. They can be rebuilt to take up a changed delay.
 */
package com.obsavan.cache;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.util.PropertyUtil;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class JQLCacheManagerImpl implements JQLCacheManager
{
	private CacheManager cacheManager = CacheManager.create();

	private final static String CACHE = "com.obsavan.jqlCache";

	private Cache getCache(String fnName,ActiveObjects ao) {
		long delay = getDelay(fnName,ao);
		// Example: fnName "fn" with delay 300 gives "com.obsavan.jqlCache.fn", while a delay of -1
		// or a null name selects the shared "com.obsavan.jqlCache".
		String cacheName = (fnName!=null && delay != -1) ? CACHE + "." + fnName : CACHE;
		Cache jqlCache = cacheManager.getCache(cacheName);
		return jqlCache;
	}

	private Cache createCache(String fnName,ActiveObjects ao) {
		long delay = getDelay(fnName,ao);
		String cacheName = (fnName!=null && delay != -1) ? CACHE + "." + fnName : CACHE;
		// -1 means the function has no delay of its own, so the shared cache falls back to the
		// global setting.
		if (delay == -1)
		{
			delay = new Long(PropertyUtil.getCacheDelay());
		}
		// Holds at most 5000 elements in memory, with no disk overflow and not eternal;
		// time-to-live and time-to-idle both equal the delay in seconds.
		Cache jqlCache = new Cache(cacheName,5000,false, false, delay,delay);
		cacheManager.addCache(jqlCache);
		return jqlCache;
	}

	private long getDelay(String fnName,ActiveObjects ao) {
		// Used if the configured value can't be parsed as a number.
		long delay = 120;
		try {
			if (fnName == null)
				delay = new Long(PropertyUtil.getCacheDelay());
			else
				delay = PropertyUtil.getFnDelay(fnName,ao);
		} catch (NumberFormatException nf) {
			//Do Nothing
		}
		return delay;
	}

	/* (non-Javadoc)
	 * @see com.obsavan.cache.JQLCacheManager#addToCache(java.lang.Object, java.lang.Object, java.lang.String, com.atlassian.activeobjects.external.ActiveObjects)
	 */
	public synchronized void addToCache(Object key, Object value,String fnName,ActiveObjects ao)
	{
		Cache jqlCache = getCache(fnName,ao);
		// Created while the method lock is held, so two writers can't both add a cache of the same
		// name.
		if (jqlCache == null)
			jqlCache = createCache(fnName,ao);
		Element element = new Element(key,value);
		jqlCache.put(element);
	}

	/**
	 * Adds to the global cache, the one of functions without a delay of their own.
	 */
	public void addToCache(Object key, Object value)
	{
		addToCache(key, value, null, null);
	}

	public Object getElementFromCache(Object key)
	{
		return getElementFromCache(key, null, null);
	}

	/* (non-Javadoc)
	 * @see com.obsavan.cache.JQLCacheManager#getElementFromCache(java.lang.Object, java.lang.String, com.atlassian.activeobjects.external.ActiveObjects)
	 */
	public Object getElementFromCache(Object newKey,String fnName,ActiveObjects ao)
	{
		Cache jqlCache = getCache(fnName,ao);
		if (jqlCache != null)
		{
			// Each stored key is cast to JQLCacheKey and compared with equals, and the first equal
			// key decides the result.
			List keys = jqlCache.getKeys();
			for (Object key : keys)
			{
				JQLCacheKey oldKey = (JQLCacheKey) key;
				if (newKey.equals(oldKey))
				{
					Element element = jqlCache.get(key);
					if (element != null)
					{
						return element.getObjectValue();
					}
					else
					{
						return null;
					}
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obsavan.cache.JQLCacheManager#reCreateCache(java.lang.String, com.atlassian.activeobjects.external.ActiveObjects)
	 */
	public synchronized Cache reCreateCache(String fnName,ActiveObjects ao)
	{
		Cache cache = getCache(fnName,ao);
		if (cache != null)
		{
			// Removes whichever cache the current delay maps to, dropping its entries; the new
			// cache takes the current delay.
			cacheManager.removeCache(cache.getName());
		}
		return createCache(fnName,ao);
	}
}
