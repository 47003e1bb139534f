// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.link;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

public interface IssueLinkManager {
    boolean isLinkingEnabled();

    LinkCollection getLinkCollection(Issue issue, User remoteUser);
}
