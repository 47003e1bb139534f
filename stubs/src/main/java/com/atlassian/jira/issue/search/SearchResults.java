// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface SearchResults {
    List<Issue> getIssues();
}
