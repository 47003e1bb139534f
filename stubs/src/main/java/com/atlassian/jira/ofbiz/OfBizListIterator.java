// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.ofbiz;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizListIterator {
    List<GenericValue> getCompleteList();

    void close();
}
