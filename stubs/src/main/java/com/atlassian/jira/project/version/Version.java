// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import java.util.Date;

public interface Version {
    Long getId();

    String getName();

    Long getSequence();

    Date getReleaseDate();

    Project getProjectObject();
}
