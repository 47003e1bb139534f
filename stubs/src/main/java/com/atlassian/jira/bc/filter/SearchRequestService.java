// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService {
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);
}
