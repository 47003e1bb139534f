// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;
import java.util.List;

public interface LinkCollection {
    Collection<Issue> getAllIssues();

    List<Issue> getInwardIssues(String linkName);

    List<Issue> getOutwardIssues(String linkName);
}
