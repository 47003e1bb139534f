// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira;

public class JiraDataTypes {
    public static final JiraDataType ISSUE = type("issue");
    public static final JiraDataType PROJECT = type("project");
    public static final JiraDataType VERSION = type("version");
    public static final JiraDataType COMPONENT = type("component");
    public static final JiraDataType USER = type("user");
    public static final JiraDataType GROUP = type("group");
    public static final JiraDataType DATE = type("date");

    /**
     * Only a name here; JIRA's types hold the classes they match.
     */
    private static JiraDataType type(final String name) {
        return new JiraDataType() {
            public String toString() {
                return name;
            }
        };
    }
}
