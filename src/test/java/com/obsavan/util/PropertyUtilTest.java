/*
 * Checks PropertyUtil's global settings and its per-function settings stored as ProjectMappings
 * rows through ActiveObjects. The host is started again before each test, so each test begins from
 * the defaults.
 */
package com.obsavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.obsavan.entity.ProjectMappings;

import host.JiraHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PropertyUtilTest {

    private ActiveObjects ao;

    @Before
    public void startHost() throws Exception {
        JiraHost.start(JiraHost.DEFAULT_DATA);
        ao = ComponentManager.getComponentInstanceOfType(ActiveObjects.class);
    }

    @Test
    public void globalSettingsHaveDefaults() {
        // The defaults are a delay of "120" and groups of JQLT_ALL, which maps to no groups.
        assertEquals("120", PropertyUtil.getCacheDelay());
        assertEquals("JQLT_ALL", PropertyUtil.getGroups());
        assertTrue(PropertyUtil.getMappedGroups().isEmpty());
        // "nobody" is not a group in the default data, so only jira-users is returned.
        PropertyUtil.setGroups("jira-users#&&#nobody");
        assertEquals("jira-users", PropertyUtil.getMappedGroups().get(0).getName());
        assertEquals(1, PropertyUtil.getMappedGroups().size());
    }

    @Test
    public void functionSettingsComeFromItsFirstMappingWithAllMeaningNone() {
        // A function with no row reads a delay of -1.
        assertEquals(Integer.valueOf(-1), PropertyUtil.getFnDelay("hasLinks", ao));
        PropertyUtil.saveFnConfig("parent", "10001", "jira-users", 5, ao);
        // Each function reads its own row. The "#&&#"-joined values come back as lists in order,
        // with project ids as Longs.
        PropertyUtil.saveFnConfig("hasLinks", "10000#&&#10001", "jira-users#&&#jira-developers", 30, ao);
        assertEquals(Arrays.asList(10000L, 10001L), PropertyUtil.getMappedProjectIds("hasLinks", ao));
        assertEquals(Arrays.asList("jira-users", "jira-developers"), PropertyUtil.getFnGroups("hasLinks", ao));
        assertEquals(Integer.valueOf(30), PropertyUtil.getFnDelay("hasLinks", ao));

        // JQLT_ALL reads as an empty list and a null delay reads as -1. Two rows remain, so the
        // save replaced the hasLinks row.
        PropertyUtil.saveFnConfig("hasLinks", "JQLT_ALL", "JQLT_ALL", null, ao);
        assertTrue(PropertyUtil.getMappedProjectIds("hasLinks", ao).isEmpty());
        assertTrue(PropertyUtil.getFnGroups("hasLinks", ao).isEmpty());
        assertEquals(Integer.valueOf(-1), PropertyUtil.getFnDelay("hasLinks", ao));
        assertEquals(2, ao.find(ProjectMappings.class).length);
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericProjectIdThrows() {
        // The non-numeric id is accepted when saved, but reading the ids throws.
        PropertyUtil.saveFnConfig("hasLinks", "DEMO", "JQLT_ALL", -1, ao);
        PropertyUtil.getMappedProjectIds("hasLinks", ao);
    }
}
