// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;
import java.util.Set;

public interface ProjectRoleActors {
    Set<User> getUsers();
}
