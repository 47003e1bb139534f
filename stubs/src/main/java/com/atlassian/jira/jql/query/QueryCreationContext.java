// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.crowd.embedded.api.User;

public interface QueryCreationContext {
    User getUser();

    boolean isSecurityOverriden();
}
