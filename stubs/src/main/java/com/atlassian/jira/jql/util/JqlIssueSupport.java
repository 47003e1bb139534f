// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

public interface JqlIssueSupport {
    Issue getIssue(Long id, User user);
}
