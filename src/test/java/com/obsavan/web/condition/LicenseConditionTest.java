/*
 * Checks that, with no licence installed, the admin menu lists only the licence, cache and groups
 * item, both before a user is set and as admin.
 */
package com.obsavan.web.condition;

import static org.junit.Assert.assertEquals;

import host.JiraHost;

import java.util.Arrays;

import org.junit.Test;

public class LicenseConditionTest {

    @Test
    public void functionConfigurationItemIsHiddenFromAnonymousAndUnlicensedUsers() throws Exception {
        JiraHost host = JiraHost.start(JiraHost.DEFAULT_DATA);
        String unguarded = "Licence, cache and groups -> /secure/admin/JQLTricksConfig!default.jspa";
        assertEquals(Arrays.asList(unguarded), host.menu());
        host.setUser("admin");
        assertEquals(Arrays.asList(unguarded), host.menu());
    }
}
