// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.config.properties;

public class APKeys {
    public static final String JIRA_OPTION_ALLOWSUBTASKS = "jira.option.allowsubtasks";
}
