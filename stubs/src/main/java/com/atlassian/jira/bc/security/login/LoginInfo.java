// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {
    Long getPreviousLoginTime();
}
