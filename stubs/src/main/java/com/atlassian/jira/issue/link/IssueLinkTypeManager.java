// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypesByInwardDescription(String description);

    Collection<IssueLinkType> getIssueLinkTypesByOutwardDescription(String description);
}
