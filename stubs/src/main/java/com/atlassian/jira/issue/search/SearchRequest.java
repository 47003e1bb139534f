// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public interface SearchRequest {
    Query getQuery();
}
