// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.projectroles;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.util.SimpleErrorCollection;

public interface ProjectRoleService {
    ProjectRoleActors getProjectRoleActors(User currentUser, ProjectRole projectRole, Project project,
            SimpleErrorCollection errorCollection);
}
