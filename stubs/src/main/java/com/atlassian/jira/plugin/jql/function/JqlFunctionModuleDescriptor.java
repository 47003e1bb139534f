// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.plugin.jql.function;

/** The jql-function module of a plugin descriptor, as the host read it. */
public interface JqlFunctionModuleDescriptor {
    String getFunctionName();
}
