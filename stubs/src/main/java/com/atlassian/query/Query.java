// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.query;

public interface Query {
}
