// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getName();

    boolean isSubTask();
}
