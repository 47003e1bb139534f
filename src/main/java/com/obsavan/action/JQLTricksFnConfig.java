/*
 * Saves one JQL function's settings posted from a form. doSaveFnConfig normalises the delay and
 * joins the selected project and group arrays into delimited strings. It hands these to
 * PropertyUtil with the ActiveObjects service, then rebuilds the cache for that function through
 * JQLCacheManager. The read-only getters list groups, projects, sorted function names, and each
 * function's stored projects, groups and delay.
 */
package com.obsavan.action;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.util.JQLConstants;
import com.obsavan.util.PropertyUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * JQLTricksFnConfig responsible for handling functions configuration <br>
 * 
 */
public class JQLTricksFnConfig extends JiraWebActionSupport {

	private final GroupManager groupManager;
	private final ActiveObjects ao;
	private final JQLCacheManager jqlCacheManager;
	private final ProjectManager projectManager;

	private static final String DELIMITTER = "#&&#";

	// Used by webwork
	private String functionNames;
	private String[] functionProjects;
	private String[] functionGroups;
	private String functionDelay;
	/**
	 * Set to true only after both the save and the cache rebuild have completed, and exposed
	 * through isConfigSaved.
	 */
	private boolean configSaved;

	public JQLTricksFnConfig(final GroupManager groupManager,
			final ActiveObjects ao, final ProjectManager projectManager,
			final JQLCacheManager jqlCacheManager) {

		this.groupManager = groupManager;
		this.ao = ao;
		this.projectManager = projectManager;
		this.jqlCacheManager = jqlCacheManager;
	}

	/**
	 * 
	 * Methods to set Function configurations <br>
	 * 
	 * @return success if configurations are saved successfully <br>
	 *         error otherwise <br>
	 */
	public String doSaveFnConfig() {
		try {

			// StringUtils.isBlank treats null, empty and whitespace-only input alike, so any of
			// them is saved as a delay of -1. Text such as 10s fails the Integer parse and returns
			// error before anything is stored.
			if (StringUtils.isBlank(functionDelay)) {
				functionDelay = "-1";
			}
			final Integer delayVal = new Integer(functionDelay);

			final String projectString = getConcatenatedString(functionProjects);
			final String groupString = getConcatenatedString(functionGroups);
			PropertyUtil.saveFnConfig(getFunctionNames(), projectString,
					groupString, delayVal, ao);
			// The rebuild is requested only after saveFnConfig returns, with the same function
			// name that was just saved.
			jqlCacheManager.reCreateCache(getFunctionNames(), ao);
			configSaved = true;
			return "success";
		} catch (final NumberFormatException nf) {
			// When the delay fails to parse, nothing has been saved yet and the cache is not
			// rebuilt.
			addErrorMessage("Ivalid function delay specified ");
			return "error";
		}
	}

	private String getConcatenatedString(final String[] array) {

		// Null or empty input yields "JQLT_ALL". For example, {"10","20"} yields "10#&&#20".
		String string = "JQLT_ALL";
		if (array != null && array.length > 0) {
			final StringBuffer str = new StringBuffer("");
			int cnt = 0;
			for (final String arrayElement : array) {
				str.append(arrayElement);
				// The separator goes only between elements, never after the last. A null element
				// is appended by StringBuffer as the text null.
				if (cnt < array.length - 1) {
					str.append(DELIMITTER);
				}
				cnt++;
			}
			string = str.toString();
		}
		return string;
	}

	public Collection<Group> getGroups() {
		return groupManager.getAllGroups();
	}

	public List<Project> getProjects() {
		return projectManager.getProjectObjects();
	}

	public String[] getFunctions() {
		final String[] functions = JQLConstants.FUNCTIONS.clone();
		Arrays.sort(functions);
		return functions;
	}

	public List<Long> getMappedProjectIds(final String function) {
		return PropertyUtil.getMappedProjectIds(function, ao);
	}

	public List<String> getFnGroups(final String function) {
		return PropertyUtil.getFnGroups(function, ao);
	}

	public String getFnDelay(final String function) {
		return PropertyUtil.getFnDelay(function, ao).toString();
	}

	public String getFunctionNames() {
		return functionNames;
	}

	public void setFunctionNames(final String functionNames) {
		this.functionNames = functionNames;
	}

	public String[] getFunctionProjects() {
		return functionProjects;
	}

	public void setFunctionProjects(final String[] functionProjects) {
		this.functionProjects = functionProjects;
	}

	public String[] getFunctionGroups() {
		return functionGroups;
	}

	public void setFunctionGroups(final String[] functionGroups) {
		this.functionGroups = functionGroups;
	}

	public String getFunctionDelay() {
		return functionDelay;
	}

	public void setFunctionDelay(final String functionDelay) {
		this.functionDelay = functionDelay;
	}

	public boolean isConfigSaved() {
		return configSaved;
	}

	public void setConfigSaved(final boolean configSaved) {
		this.configSaved = configSaved;
	}
}
