// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.project.version;

import java.util.Collection;

public interface VersionManager {
    Collection<Version> getAllVersions();

    Version getVersion(Long id);

    Collection<Version> getVersionsByName(String name);
}
