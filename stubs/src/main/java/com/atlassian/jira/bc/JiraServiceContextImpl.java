// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;

public class JiraServiceContextImpl implements JiraServiceContext {
    public JiraServiceContextImpl(User user) {
    }
}
