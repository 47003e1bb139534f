// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.web.bean;

/** Which page of the results a search returns: here always all of them. */
public class PagerFilter {
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
