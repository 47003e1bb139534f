// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.license;

public interface LicenseDetails {
    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();
}
