// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.license;

public interface JiraLicenseManager {
    String getServerId();

    LicenseDetails getLicense();
}
