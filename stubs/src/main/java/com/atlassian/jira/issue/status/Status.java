// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.status;

public interface Status {
    String getName();
}
