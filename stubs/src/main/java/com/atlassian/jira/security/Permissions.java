// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.security;

public class Permissions {
    public static final int BROWSE = 10;
}
