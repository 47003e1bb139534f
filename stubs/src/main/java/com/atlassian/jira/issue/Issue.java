// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import org.ofbiz.core.entity.GenericValue;
import java.util.Collection;

public interface Issue {
    Long getId();

    String getKey();

    Project getProjectObject();

    boolean isSubTask();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Collection<ProjectComponent> getComponentObjects();

    GenericValue getGenericValue();
}
