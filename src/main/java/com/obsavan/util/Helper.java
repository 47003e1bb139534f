package com.obsavan.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A Utility class to help jql query operations.
 */
public class Helper {

    private static final String JQLT_ALL = "JQLT_ALL";

    /**
     * Groups mapped to the function take precedence. The global group setting applies only when
     * the function has none.
     */
    public static boolean isValidUser(User user, String function, ActiveObjects ao) {
        GroupManager groupManager = (GroupManager) ComponentManager.getComponentInstanceOfType(GroupManager.class);
        List<String> fnGroups = PropertyUtil.getFnGroups(function, ao);
        if (fnGroups.size() == 0) {
            // If there are no groups mapped to this function, check for global config.
            return isValidUser(user);
        } else {
            // Else, check if the given user's group is matching.
            if (user == null) return false;
            Collection<String> groups = groupManager.getGroupNamesForUser(user.getName());
            for (String group : groups) {
                if (fnGroups.contains(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the user against the global group setting alone.
     */
    public static boolean isValidUser(User user) {
        String groupNames = PropertyUtil.getGroups();
        // JQLT_ALL is also what getGroups returns when no global groups are stored, so
        // everyone passes, even a null user.
        if (groupNames.equals(JQLT_ALL)) return true;
        if (user == null) return false;

        // Global groups are stored separated by "#&&#"; match whole names only.
        GroupManager groupManager = (GroupManager) ComponentManager.getComponentInstanceOfType(GroupManager.class);
        List<String> globalGroups = Arrays.asList(groupNames.split("#&&#"));
        Collection<String> groups = groupManager.getGroupNamesForUser(user.getName());
        for (String group : groups) {
            if (globalGroups.contains(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text is appended with no leading space, so the query must already end with one. Ids
     * 10000 and 10001 append "AND project in (10000,10001)". With no mapped projects, the query is
     * returned unchanged.
     */
    public static StringBuffer getModifiedQuery(StringBuffer jqlQuery, String function, ActiveObjects ao) {

        //  Apply mappings to scope down.
        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(function, ao);
        int projectSize = mappedProjects.size();
        if (projectSize > 0) {
            jqlQuery.append("AND project in (");
            int count = 0;
            for (Long project : mappedProjects) {
                jqlQuery.append(project);
                if (++count < projectSize) jqlQuery.append(",");
            }
            jqlQuery.append(")");
        }
        return jqlQuery;
    }

    /**
     * getFnDelay returns -1 when the function has no mapping or no delay, and then the global
     * delay decides.
     */
    public static boolean lookInCache(String function, ActiveObjects ao) {
        Integer delay = PropertyUtil.getFnDelay(function, ao);
        if (delay == 0) return false;           // Caching disabled for this function.

        if (delay == -1) {                        // Mapping is not available for the function.
            try {
                // A global delay that is not a number throws here, and the catch below treats it
                // as caching enabled.
                Long globalDelay = new Long(PropertyUtil.getCacheDelay());
                if (globalDelay != 0) {
                    return true;    // Global delay seems to be valid value. Hence look for cache i.e delay > 0
                }
                return false;
            } catch (Exception e) {
                return true;
            }
        }
        return true;                            // Mapping is available and some delay is selected.
    }

    /**
     * Whether the pattern compiles as a regular expression.
     */
    public static boolean isValidPattern(String pattern) {
        try {
            Pattern.compile(pattern);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
