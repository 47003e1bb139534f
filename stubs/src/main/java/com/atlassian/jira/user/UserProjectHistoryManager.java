// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import java.util.List;

public interface UserProjectHistoryManager {
    List<UserHistoryItem> getProjectHistoryWithoutPermissionChecks(User user);
}
