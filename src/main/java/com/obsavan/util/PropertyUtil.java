/*
 * Reads and writes the settings. The global cache delay and allowed groups live in JIRA's
 * application property set, reached through a PropertiesManager that is fetched on first use and
 * then reused. Per-function project scopes, groups and delays are ProjectMappings rows in
 * ActiveObjects. Multi-value settings are single strings joined by "#&&#", and JQLT_ALL marks no
 * restriction. The per-function lookups use the first row whose function name matches exactly, and
 * saveFnConfig replaces that row.
 */
package com.obsavan.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.obsavan.entity.ProjectMappings;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;

public class PropertyUtil {

    private static final String JQLT_ALL = "JQLT_ALL";
    private static PropertiesManager propertiesManager;
    /**
     * getCacheDelay returns this when no delay is stored or the stored one is empty;
     * Helper.lookInCache parses the string and treats any nonzero value as caching on.
     */
    private static final String DEFAULT_DELAY = "120";
    private static final String JQL_TRICKS_CACHE_DELAY = "obsavan.jql.cache.delay";
    private static final String MAPPED_GROUPS = "obsavan.jql.groups";
    /**
     * Joins values in one stored string, so "10000#&&#10001" splits into 10000 and 10001; split
     * takes a regex, but none of these characters is special there.
     */
    private static final String DELIMITTER = "#&&#";

    private static PropertySet getPropertySet() {
        if (propertiesManager == null) {
            propertiesManager = (PropertiesManager) ComponentManager.getComponent(PropertiesManager.class);
        }
        return propertiesManager.getPropertySet();
    }

    public static String getCacheDelay() {
        PropertySet ps = getPropertySet();
        String delay = ps.getString(JQL_TRICKS_CACHE_DELAY);
        if (StringUtils.isEmpty(delay)) {
            delay = DEFAULT_DELAY;
        }
        return delay;
    }

    public static void setCacheDelay(String delay) {
        PropertySet ps = getPropertySet();
        ps.setString(JQL_TRICKS_CACHE_DELAY, delay);
    }

    public static String getGroups() {
        PropertySet ps = getPropertySet();
        String groups = ps.getString(MAPPED_GROUPS);
        // Only a missing value means every group; an empty stored string is returned as it is.
        if (groups == null) {
            groups = JQLT_ALL;
        }
        return groups;
    }

    public static void setGroups(String groups) {
        PropertySet ps = getPropertySet();
        ps.setString(MAPPED_GROUPS, groups);
    }

    public static List<Group> getMappedGroups() {

        GroupManager groupManager = (GroupManager) ComponentManager.getComponentInstanceOfType(GroupManager.class);
        List<Group> mappedGroups = new ArrayList<Group>();
        String groups = PropertyUtil.getGroups();
        if (!groups.equals(JQLT_ALL)) {
            String[] groupNames = groups.split(DELIMITTER);
            if (groupNames != null && groupNames.length > 0) {
                for (String groupName : groupNames) {
                    Group group = groupManager.getGroup(groupName);
                    // Names that no longer resolve to a group are dropped, so the list can be
                    // shorter than the stored setting.
                    if (group != null) {
                        mappedGroups.add(group);
                    }
                }
            }
        }
        return mappedGroups;
    }

    public static List<Long> getMappedProjectIds(String function, ActiveObjects ao) {
        ProjectMappings[] mappings = ao.find(ProjectMappings.class);
        List<Long> ids = new ArrayList<Long>();
        if (mappings == null || mappings.length <= 0) return ids;
        for (ProjectMappings mapping : mappings) {
            if (function.equals(mapping.getFunc())) {
                String mappingString = mapping.getProjects();
                // A null or JQLT_ALL project setting gives an empty list, which
                // Helper.getModifiedQuery takes as no project restriction. Each part must be a
                // number, or new Long throws NumberFormatException.
                if (mappingString == null || mappingString.equals(JQLT_ALL)) return ids;
                String[] pids = mappingString.split(DELIMITTER);
                if (pids != null && pids.length > 0) {
                    for (String pid : pids) {
                        ids.add(new Long(pid));
                    }
                }
                return ids;
            }
        }
        return ids;
    }

    public static List<String> getFnGroups(String function, ActiveObjects ao) {
        ProjectMappings[] mappings = ao.find(ProjectMappings.class);
        List<String> groups = new ArrayList<String>();
        if (mappings == null || mappings.length <= 0) return groups;
        for (ProjectMappings mapping : mappings) {
            if (function.equals(mapping.getFunc())) {
                String mappingString = mapping.getGroups();
                // An empty result, including the JQLT_ALL case, makes Helper.isValidUser fall back
                // to the global group setting.
                if (mappingString == null || mappingString.equals(JQLT_ALL)) return groups;
                String[] groupNames = mappingString.split(DELIMITTER);
                if (groupNames != null && groupNames.length > 0) {
                    for (String groupName : groupNames) {
                        groups.add(groupName);
                    }
                }
                return groups;
            }
        }
        return groups;
    }

    public static Integer getFnDelay(String function, ActiveObjects ao) {
        ProjectMappings[] mappings = ao.find(ProjectMappings.class);
        // -1 stands for no row or no delay set, and Helper.lookInCache answers it with the global
        // delay; 0 turns caching off for the function.
        if (mappings == null || mappings.length <= 0) return -1;
        for (ProjectMappings mapping : mappings) {
            if (function.equals(mapping.getFunc())) {
                return (mapping.getDelay() == null ? -1 : mapping.getDelay());
            }
        }
        return -1;
    }

    public static void saveFnConfig(String functionName, String projectIds, String groups, Integer delay, ActiveObjects ao) {
        ProjectMappings[] mappings = ao.find(ProjectMappings.class);
        for (ProjectMappings mapping : mappings) {
            // Removes the first row for this function, the one the lookups above read, so a save
            // acts as an update; break leaves any later duplicates in place.
            if (mapping != null && functionName.equals(mapping.getFunc())) {
                // already exists.
                ao.delete(new RawEntity[]{mapping});
                break;
            }
        }
        ProjectMappings newMapping = ao.create(ProjectMappings.class, new DBParam[0]);
        newMapping.setFunc(functionName);
        newMapping.setProjects(projectIds);
        newMapping.setGroups(groups);
        newMapping.setDelay(delay);
        // ActiveObjects writes the setter values to the database only on save().
        newMapping.save();
    }
}
