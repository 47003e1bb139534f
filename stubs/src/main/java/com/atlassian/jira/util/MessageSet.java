// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    void addErrorMessage(String message);

    boolean hasAnyErrors();

    Set<String> getErrorMessages();
}
