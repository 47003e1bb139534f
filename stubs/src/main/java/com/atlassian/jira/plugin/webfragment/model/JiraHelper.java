// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.plugin.webfragment.model;

/** What a web fragment's page knows of its request. */
public class JiraHelper {
}
