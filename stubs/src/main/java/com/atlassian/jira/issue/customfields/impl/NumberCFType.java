// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class NumberCFType implements CustomFieldType {
}
