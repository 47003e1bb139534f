/*
 * Checks the per-function configuration action, which keeps one ActiveObjects ProjectMappings row
 * per function. Three saves for userMatches are sent in turn, and each is checked against that
 * same single row. A bad delay must leave the row as the previous save wrote it.
 */
package com.obsavan.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.obsavan.entity.ProjectMappings;

import host.JiraHost;

import java.util.Arrays;

import org.junit.Test;

public class JQLTricksFnConfigTest {

    @Test
    public void saveStoresOneRowPerFunctionAndKeepsItOnABadDelay() throws Exception {
        JiraHost host = JiraHost.start(JiraHost.DEFAULT_DATA);
        host.setUser("admin");
        String html = host.runAction("JQLTricksFnConfig!default", Arrays.<String>asList());
        assertEquals("input", host.getLastResult());
        // The default page offers the host's projects by id.
        assertTrue(html.contains("<option value=\"10001\">Web site</option>"));

        // Project ids are joined with "#&&#", and the delay is stored as an Integer.
        host.runAction("JQLTricksFnConfig!saveFnConfig", Arrays.asList("functionNames=userMatches",
                "functionProjects=10000", "functionProjects=10001", "functionGroups=jira-users", "functionDelay=30"));
        assertEquals("success", host.getLastResult());
        ProjectMappings row = onlyRow();
        assertEquals("userMatches", row.getFunc());
        assertEquals("10000#&&#10001", row.getProjects());
        assertEquals("jira-users", row.getGroups());
        assertEquals(Integer.valueOf(30), row.getDelay());

        // With no projects or groups the row holds JQLT_ALL, and an empty delay becomes -1.
        // onlyRow still finds one row, so the save replaced the row rather than adding one.
        host.runAction("JQLTricksFnConfig!saveFnConfig", Arrays.asList("functionNames=userMatches", "functionDelay="));
        row = onlyRow();
        assertEquals("JQLT_ALL", row.getProjects());
        assertEquals(Integer.valueOf(-1), row.getDelay());

        // "5m" is no integer, so the whole save is refused; the groups keep the JQLT_ALL written
        // by the save before.
        html = host.runAction("JQLTricksFnConfig!saveFnConfig", Arrays.asList("functionNames=userMatches",
                "functionGroups=jira-developers", "functionDelay=5m"));
        assertEquals("error", host.getLastResult());
        assertTrue(html.contains("Ivalid function delay specified"));
        assertEquals("JQLT_ALL", onlyRow().getGroups());
    }

    /**
     * Fails unless the table holds exactly one ProjectMappings row.
     */
    private static ProjectMappings onlyRow() {
        ProjectMappings[] rows = ComponentManager.getComponentInstanceOfType(ActiveObjects.class).find(ProjectMappings.class);
        assertEquals(1, rows.length);
        return rows[0];
    }
}
