/*
 * Exercises JQLCacheManager as registered on a freshly started host. The first test checks which
 * parts of a JQLCacheKey decide a hit in the global cache. The second checks that reCreateCache
 * empties the cache, and that a function with its own delay gets a separate cache.
 */
package com.obsavan.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.user.User;

import host.JiraHost;

import net.sf.ehcache.CacheManager;

import org.junit.Before;
import org.junit.Test;

public class JQLCacheManagerImplTest {

    private JQLCacheManager cache;
    private ActiveObjects ao;

    @Before
    public void startHost() throws Exception {
        JiraHost.start(JiraHost.DEFAULT_DATA);
        cache = ComponentManager.getComponentInstanceOfType(JQLCacheManager.class);
        ao = ComponentManager.getComponentInstanceOfType(ActiveObjects.class);
    }

    /**
     * A key for userMatches with the given arguments. A null user name gives a key with no user,
     * as for an anonymous search.
     */
    private static JQLCacheKey key(String user, boolean overridden, String... args) {
        return new JQLCacheKey(user == null ? null : new User(user), new FunctionOperand("userMatches", args), overridden);
    }

    @Test
    public void valueIsFoundUnderAnEqualKeyOnly() {
        // A hit needs the same user, the same overridden flag and the same arguments. Changing any
        // one of them misses, and the key with no user is a separate entry.
        cache.addToCache(key("admin", false, "adm.*"), "admins");
        assertEquals("admins", cache.getElementFromCache(key("admin", false, "adm.*")));
        assertNull(cache.getElementFromCache(key("fred", false, "adm.*")));
        assertNull(cache.getElementFromCache(key("admin", true, "adm.*")));
        assertNull(cache.getElementFromCache(key("admin", false, "fre.*")));
        assertNull(cache.getElementFromCache(key(null, false, "adm.*")));

        cache.addToCache(key(null, false, "adm.*"), "anyone");
        assertEquals("anyone", cache.getElementFromCache(key(null, false, "adm.*")));
    }

    @Test
    public void recreatingEmptiesTheCacheAndAFunctionDelayGivesItsOwnCache() {
        // The overload taking a function name and ActiveObjects picks the cache from that
        // function's settings.
        cache.addToCache(key("admin", false, "adm.*"), "admins", "userMatches", ao);
        // Passing nulls recreates the cache with whatever default the manager uses, and all
        // entries are dropped.
        cache.reCreateCache(null, null);
        assertNull(cache.getElementFromCache(key("admin", false, "adm.*"), "userMatches", ao));

        // Saving a 15-second delay for userMatches makes the next add go to a cache named
        // "com.obsavan.jqlCache.userMatches" with a time to live of 15. The global lookup at the
        // next check therefore misses.
        PropertyUtil.saveFnConfig("userMatches", "JQLT_ALL", "JQLT_ALL", 15, ao);
        cache.addToCache(key("admin", false, "adm.*"), "admins", "userMatches", ao);
        assertNull(cache.getElementFromCache(key("admin", false, "adm.*")));
        assertEquals("admins", cache.getElementFromCache(key("admin", false, "adm.*"), "userMatches", ao));
        assertNotNull(CacheManager.create().getCache("com.obsavan.jqlCache.userMatches"));
        assertEquals(15, CacheManager.create().getCache("com.obsavan.jqlCache.userMatches")
                .getCacheConfiguration().getTimeToLiveSeconds());
    }
}
