// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.watchers;

import org.ofbiz.core.entity.GenericValue;
import java.util.List;

public interface WatcherManager {
    List<String> getCurrentWatcherUsernames(GenericValue issue);
}
