// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    Long getId();

    String getName();
}
