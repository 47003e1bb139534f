// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogService {
    boolean isTimeTrackingEnabled();
}
