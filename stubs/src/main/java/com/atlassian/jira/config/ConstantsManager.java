// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

public interface ConstantsManager {
    Collection<IssueType> getAllIssueTypeObjects();

    Collection<Status> getStatusObjects();

    Status getStatusByName(String name);
}
