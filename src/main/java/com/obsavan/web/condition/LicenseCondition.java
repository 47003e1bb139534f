/*
 * Jira web-fragment condition that shows its item only to a logged-in user while
 * LicenseUtils.isValid() returns true.
 */
package com.obsavan.web.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.obsavan.licence.LicenseUtils;

public class LicenseCondition extends AbstractJiraCondition  {
    public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
        // With a null user the && short-circuits, so the licence check never runs.
        return user != null && LicenseUtils.isValid();
    }
}
