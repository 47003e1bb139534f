// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField {
    Long getIdAsLong();

    String getName();

    CustomFieldType getCustomFieldType();
}
