// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.web.action;

import webwork.action.ActionSupport;

/** The base of the host's admin actions: webwork's ActionSupport, which dispatches commands. */
public class JiraWebActionSupport extends ActionSupport {
}
