// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

public interface PermissionManager {
    boolean hasPermission(int permission, Project project, User user);
}
