// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType {
    Object getSingularObjectFromString(String value);
}
