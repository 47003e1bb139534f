// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
    ParseResult parseQuery(User searcher, String query);

    SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException;

    interface ParseResult {
        boolean isValid();

        Query getQuery();

        MessageSet getErrors();
    }
}
