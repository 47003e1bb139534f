// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;

public interface PropertiesManager {
    PropertySet getPropertySet();
}
