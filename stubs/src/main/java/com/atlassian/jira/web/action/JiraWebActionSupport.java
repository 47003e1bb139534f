// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.web.action;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

/** The base of the host's actions: webwork's ActionSupport, which dispatches each command to its doCommand. */
public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
}
