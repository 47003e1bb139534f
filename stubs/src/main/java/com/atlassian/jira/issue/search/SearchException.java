// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
