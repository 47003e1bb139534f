// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
