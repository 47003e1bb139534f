// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue;

public interface IssueManager {
    Issue getIssueObject(String key);
}
