// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    String getName();
}
