// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    Project getProjectObjByName(String name);

    List<Project> getProjectObjects();
}
