// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

/** Decides whether a web fragment is shown to the current user. */
public abstract class AbstractJiraCondition {
    public abstract boolean shouldDisplay(User user, JiraHelper jiraHelper);
}
