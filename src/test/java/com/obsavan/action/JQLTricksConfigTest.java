/*
 * Drives the JQLTricksConfig admin action as the admin user and checks both the page it renders
 * and the settings it stores. Each test starts the host again from the default data in @Before. A
 * command is named as "action!command" and its request parameters as "name=value" strings. The
 * tests cover the page's defaults, the cache delay, the global groups, and installing or removing
 * a licence, all with no licence installed.
 */
package com.obsavan.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.PropertyUtil;

import host.JiraHost;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import net.sf.ehcache.CacheManager;

import org.junit.Before;
import org.junit.Test;

public class JQLTricksConfigTest {

    private JiraHost host;

    @Before
    public void startHost() throws Exception {
        host = JiraHost.start(JiraHost.DEFAULT_DATA);
        host.setUser("admin");
    }

    /**
     * Parameters are passed in the given order, and a repeated name such as selectedGroups becomes
     * a parameter with several values.
     */
    private String run(String target, String... params) throws Exception {
        return host.runAction(target, Arrays.asList(params));
    }

    @Test
    public void pageShowsNoLicenceTheDelayAndEveryFunction() throws Exception {
        String html = run("JQLTricksConfig!default");
        // The default command answers "input". The page shows the default delay of 120, one option
        // per group, and a row per function; userMatches has no mapping of its own, so it shows
        // All, All and -1.
        assertEquals("input", host.getLastResult());
        assertTrue(html.contains("No licence installed."));
        assertTrue(html.contains("name=\"cacheDelay\" value=\"120\""));
        assertTrue(html.contains("<option value=\"jira-developers\">"));
        assertTrue(html.contains("<tr><td>userMatches</td><td>All</td><td>All</td><td>-1</td></tr>"));
    }

    @Test
    public void cacheDelayIsStoredAndTheCacheRecreatedUnlessItIsNoNumber() throws Exception {
        // A numeric delay is stored as the string "30", and the global cache
        // "com.obsavan.jqlCache" is built again with a time to live of 30 seconds.
        run("JQLTricksConfig!delay", "cacheDelay=30");
        assertEquals("success", host.getLastResult());
        assertEquals("30", PropertyUtil.getCacheDelay());
        assertEquals(30, CacheManager.create().getCache("com.obsavan.jqlCache").getCacheConfiguration().getTimeToLiveSeconds());

        // A delay that is not a number answers "error" and leaves the stored value at 30.
        String html = run("JQLTricksConfig!delay", "cacheDelay=abc");
        assertEquals("error", host.getLastResult());
        assertTrue(html.contains("Ivalid delay specified"));
        assertEquals("30", PropertyUtil.getCacheDelay());
    }

    @Test
    public void groupsAreStoredJoinedAndNoneStoresAll() throws Exception {
        // Selected groups are joined in request order with "#&&#"; sending none stores the marker
        // JQLT_ALL.
        String html = run("JQLTricksConfig!mapGroup", "selectedGroups=jira-users", "selectedGroups=jira-developers");
        assertEquals("jira-users#&&#jira-developers", PropertyUtil.getGroups());
        assertTrue(html.contains("<option value=\"jira-users\" selected=\"selected\">"));

        run("JQLTricksConfig!mapGroup");
        assertEquals("JQLT_ALL", PropertyUtil.getGroups());
    }

    @Test
    public void installNeedsAFileAndRefusesOneThatIsNoLicence() throws Exception {
        // An empty path after the @ counts as no file.
        String html = run("JQLTricksConfig!install", "licenseFile=@");
        assertEquals("error", host.getLastResult());
        assertTrue(html.contains("License file Required!"));

        File file = File.createTempFile("licence", ".lic");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("no licence");
        writer.close();
        // ObsaVanLicenseManager.installLicense gives null for a file that does not verify, so the
        // page still reports no licence.
        html = run("JQLTricksConfig!install", "licenseFile=@" + file.getPath());
        assertTrue(html.contains("No licence installed."));
        assertFalse(LicenseUtils.isValid());
    }

    @Test
    public void uninstallLeavesNoLicence() throws Exception {
        // Uninstalling succeeds even with nothing installed, because
        // ObsaVanLicenseManager.unInstallLicense swallows the exception from uninstall.
        String html = run("JQLTricksConfig!unInstall");
        assertEquals("success", host.getLastResult());
        assertTrue(html.contains("No licence installed."));
    }
}
