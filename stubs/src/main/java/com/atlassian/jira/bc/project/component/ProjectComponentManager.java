// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.exception.EntityNotFoundException;
import java.util.Collection;

public interface ProjectComponentManager {
    ProjectComponent find(Long id) throws EntityNotFoundException;

    ProjectComponent findByComponentName(Long projectId, String name);

    Collection<ProjectComponent> findAll();

    Collection<ProjectComponent> findAllForProject(Long projectId);
}
