// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    boolean getOption(String key);
}
