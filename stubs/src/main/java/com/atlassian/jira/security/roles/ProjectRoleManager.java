// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

public interface ProjectRoleManager {
    ProjectRole getProjectRole(String name);

    boolean isUserInProjectRole(User user, ProjectRole projectRole, Project project);
}
