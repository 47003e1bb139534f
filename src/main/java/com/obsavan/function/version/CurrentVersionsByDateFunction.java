/*
 * Answers a JQL function that returns Jira version IDs, at most one version per project. getValues
 * first turns the arguments into a list of projects and a zero-based position, then keeps only
 * projects the user may browse, unless security is overridden. For each kept project,
 * getVersionAtOrder takes the versions with a future release date, sorts them with
 * VersionDateComparator and picks the one at that position. The result is cached under the user,
 * the operand and the override flag. validate checks the same argument forms separately, before a
 * query runs, and produces error messages only.
 */
package com.obsavan.function.version;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.comparator.VersionDateComparator;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CurrentVersionsByDateFunction extends AbstractJqlFunction {

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    /**
     * Holds computed literal lists shared across calls and keyed by JQLCacheKey, so repeated
     * queries can skip the project and version scan.
     */
    private final JQLCacheManager jqlCacheManager;

    public CurrentVersionsByDateFunction(PermissionManager permissionManager,
            ProjectManager projectManager, JQLCacheManager jqlCacheManager) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    /**
     * Zero arguments are allowed and mean every project at position 0.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    /**
     * The cache hands back an untyped element, which is cast to a list of literals, hence the
     * suppressed warning.
     */
    @SuppressWarnings("unchecked")
    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        
        // Without a valid licence the list stays empty, so the clause matches no versions and
        // nothing is cached.
        if(LicenseUtils.isValid()) {
        	// The user and the override flag are part of the key because the permission filter
        	// below depends on both, so one user's result is never looked up under another's key.
        	JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
        	List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
        	// A cache delay of "0" forces a fresh computation on every call, even when an entry
        	// exists; the fresh result is still written back at the end.
        	if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
        		literals.addAll(cachedLiterals);
        	} else {
        		List<String> args = operand.getArgs();
        		List<Project> projects = new ArrayList<Project>();
        		int order = 0;
        		// Two arguments are a project key and then a position; a position that does not
        		// parse leaves the position at 0 because the exception is swallowed.
        		if (args.size() == 2) {
        			String pKey = args.get(0);
        			projects.add(projectManager.getProjectObjByKey(pKey));
        			String orderString = args.get(1);
        			try {
        				order = Integer.parseInt(orderString);
        			} catch (NumberFormatException nf) {
        			}
        		} else if (args.size() == 1) {
        			// One numeric argument is a position applied to every project, so "2" picks
        			// the third version in each project; any other single argument is a project
        			// key at position 0.
        			String pKeyOrOrder = args.get(0);
        			if (isNumber(pKeyOrOrder)) {
        				order = Integer.parseInt(pKeyOrOrder);
        				projects.addAll(projectManager.getProjectObjects());
        			} else {
        				projects.add(projectManager.getProjectObjByKey(pKeyOrOrder));
        			}
        		} else if (args.size() == 0) {
        			projects.addAll(projectManager.getProjectObjects());
        		} 

        		List<Project> validProjects = getValidProjects(projects, context);
        		List<Version> validVersions = new ArrayList<Version>();
        		for (Project project : validProjects) {
        			// getVersionAtOrder returns null when a project has nothing to offer, so each
        			// project adds at most one version.
        			Version versionAtOrder = getVersionAtOrder(project, order);
        			if (versionAtOrder != null) {
        				validVersions.add(versionAtOrder);
        			}
        		}

        		for (Version version : validVersions) {
        			literals.add(new QueryLiteral(operand, version.getId()));
        		}
        		
        		// Empty results are cached too, so a later call with the same key returns empty
        		// without rescanning.
        		jqlCacheManager.addToCache(cacheKey, literals);
        	}
        }

        return literals;
    }

    /**
     * Only versions whose release date is strictly after the current instant count; undated ones
     * are dropped. A position past the end is clamped to the last entry, so with three future
     * versions a position of 5 returns index 2.
     */
    private Version getVersionAtOrder(Project project, int order) {
        Date today = new Date();
        Collection<Version> projectVersions = project.getVersions();
        List<Version> versionList = new ArrayList<Version>();
        for (Version version : projectVersions) {
            if (version.getReleaseDate() != null
                    && version.getReleaseDate().after(today)) {
                versionList.add(version);
            }
        }

        Collections.sort(versionList, new VersionDateComparator());
        if (order >= versionList.size()) 
            order = versionList.size() -1;
        // No future versions gives 0 - 1 = -1, so the project contributes nothing, nor does a
        // negative position.
        return (order >= 0) ? versionList.get(order) : null;
    }

    /**
     * A project is kept when the query runs with security overridden or when the context user has
     * BROWSE permission on it.
     */
    private List<Project> getValidProjects(List<Project> projects,
            QueryCreationContext context) {
        List<Project> validProjects = new ArrayList<Project>();
        for (Project project : projects) {
            if (context.isSecurityOverriden()
                    || permissionManager.hasPermission(
                            Permissions.BROWSE, project, (context.getUser()))) {

                validProjects.add(project);
            }
        }

        return validProjects;
    }

    /**
     * Applies the same override-or-BROWSE rule as getValidProjects, but to the project that owns a
     * version.
     */
    private boolean canSeeVersion(QueryCreationContext context, Version version) {
        return context.isSecurityOverriden()
                || permissionManager.hasPermission(
                        Permissions.BROWSE,
                        version.getProjectObject(),
                        (context.getUser()));
    }

    /**
     * The checks run in order, and only the first failure among licence, user and argument count
     * is reported. For one argument, the project check runs only if the argument is not a number.
     * With two arguments, both the project and the position are checked, so two messages are
     * possible.
     */
    public MessageSet validate(User user, FunctionOperand operand,
            TerminalClause clause) {
        List<String> args = operand.getArgs();
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (args != null && args.size() > 2) {
            messages.addErrorMessage("No of arguments cannot be more than two for "
                    + getFunctionName());
        } else if (args.size() == 1) {
            String pKeyOrOrder = operand.getArgs().get(0);
            if (!isNumber(pKeyOrOrder)) {
                validateProject(user, messages, pKeyOrOrder);
            } 
        } else if (args.size() == 2) {
            String pKey = operand.getArgs().get(0);
            validateProject(user, messages, pKey);
            String order = operand.getArgs().get(1); 
            if (!isNumber(order)){
                messages.addErrorMessage("Invalid number as second argument in "
                        + getFunctionName());
            } 

        }

        return messages;
    }

    /**
     * The result is true exactly when Integer.parseInt accepts the text, so "-1" counts as a
     * number, while "1.5" and values outside the int range do not. A position of -1 then makes
     * getVersionAtOrder return null for every project.
     */
    private boolean isNumber(String order) {
        try {
            Integer.parseInt(order);
        } catch (NumberFormatException nf) {
            return false;
        }
        return true;
    }

    /**
     * An unknown key gives the invalid-key message. Otherwise BROWSE is checked against the given
     * user directly, with no security override here.
     */
    private void validateProject(User user, MessageSet messages, String pKey) {
        Project project = projectManager.getProjectObjByKey(pKey);
        if (project == null) {
            messages.addErrorMessage("Invalid Project Key in "
                    + getFunctionName());
        } else if (!permissionManager.hasPermission(Permissions.BROWSE,
                project, user)) {
            messages.addErrorMessage("You don't have BROWSE permissions in project "
                    + pKey + " for " + getFunctionName());
        }
    }

}
