// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.user;

public interface UserHistoryItem {
    String getEntityId();
}
