/*
 * Checks Helper's user check, cache switch and query scoping against the global settings of
 * PropertyUtil and a function's own ProjectMappings row. In every case a function's own setting
 * wins over the global one.
 */
package com.obsavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.user.UserUtils;

import host.JiraHost;

import org.junit.Before;
import org.junit.Test;

public class HelperTest {

    private ActiveObjects ao;

    @Before
    public void startHost() throws Exception {
        JiraHost.start(JiraHost.DEFAULT_DATA);
        ao = ComponentManager.getComponentInstanceOfType(ActiveObjects.class);
    }

    @Test
    public void usersAreCheckedAgainstTheFunctionsGroupsBeforeTheGlobalOnes() {
        // With the global groups left at JQLT_ALL, even a null user passes.
        assertTrue(Helper.isValidUser(null, "userMatches", ao));

        // With named groups, a user passes only by belonging to one of them; in the default data
        // admin passes and fred does not. A null user then fails.
        PropertyUtil.setGroups("jira-administrators#&&#other");
        assertTrue(Helper.isValidUser(UserUtils.getUser("admin"), "userMatches", ao));
        assertFalse(Helper.isValidUser(UserUtils.getUser("fred"), "userMatches", ao));
        assertFalse(Helper.isValidUser(null, "userMatches", ao));
        assertFalse(Helper.isValidUser(UserUtils.getUser("fred")));

        // The function's groups replace the global ones rather than adding to them, so fred now
        // passes and admin fails.
        PropertyUtil.saveFnConfig("userMatches", "JQLT_ALL", "jira-developers", -1, ao);
        assertTrue(Helper.isValidUser(UserUtils.getUser("fred"), "userMatches", ao));
        assertFalse(Helper.isValidUser(UserUtils.getUser("admin"), "userMatches", ao));
        assertFalse(Helper.isValidUser(null, "userMatches", ao));
    }

    @Test
    public void cacheIsOffForADelayOfZeroAndOnForANonNumber() {
        // The default global delay of 120 turns the cache on. A delay of "0" turns it off, and
        // text that is no number turns it on.
        assertTrue(Helper.lookInCache("userMatches", ao));
        PropertyUtil.setCacheDelay("0");
        assertFalse(Helper.lookInCache("userMatches", ao));
        PropertyUtil.setCacheDelay("soon");
        assertTrue(Helper.lookInCache("userMatches", ao));

        PropertyUtil.setCacheDelay("0");
        // A function delay of 10 turns the cache on despite a global delay of 0; a function delay
        // of 0 turns it off.
        PropertyUtil.saveFnConfig("userMatches", "JQLT_ALL", "JQLT_ALL", 10, ao);
        assertTrue(Helper.lookInCache("userMatches", ao));
        PropertyUtil.saveFnConfig("userMatches", "JQLT_ALL", "JQLT_ALL", 0, ao);
        assertFalse(Helper.lookInCache("userMatches", ao));
    }

    @Test
    public void queryIsScopedToTheMappedProjectsOnly() {
        // With no project mapping the query is left as it is. With a mapping, "AND project in
        // (...)" is appended right after the existing trailing space, with ids joined by commas.
        assertEquals("status = Open ", Helper.getModifiedQuery(new StringBuffer("status = Open "), "hasLinks", ao).toString());
        PropertyUtil.saveFnConfig("hasLinks", "10000#&&#10001", "JQLT_ALL", -1, ao);
        assertEquals("status = Open AND project in (10000,10001)",
                Helper.getModifiedQuery(new StringBuffer("status = Open "), "hasLinks", ao).toString());
    }
}
