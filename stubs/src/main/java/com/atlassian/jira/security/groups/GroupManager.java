// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import java.util.Collection;

public interface GroupManager {
    Collection<Group> getAllGroups();

    Group getGroup(String groupName);

    boolean groupExists(String groupName);

    Collection<String> getGroupNamesForUser(String userName);

    Collection<String> getGroupNamesForUser(User user);

    Collection<String> getUserNamesInGroup(Group group);
}
