/*
 * Answers a JQL function that returns the IDs of every version whose release date is still in the
 * future, optionally limited to one project by key. getValues reads all versions from the
 * VersionManager and keeps those the user may browse, unless security is overridden. It then
 * filters them by release date and caches the literals per user, operand and override flag.
 * validate accepts at most one argument, which must be a browsable project key.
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
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DueVersionsFunction extends AbstractJqlFunction {

    private final VersionManager versionManager;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    /**
     * Holds computed literal lists shared across calls and keyed by JQLCacheKey.
     */
    private final JQLCacheManager jqlCacheManager;

    public DueVersionsFunction(VersionManager versionManager,
            PermissionManager permissionManager,
            ProjectManager projectManager, JQLCacheManager jqlCacheManager) {
        this.versionManager = versionManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // No arguments means versions from all projects.
        return 0;
    }

    /**
     * The cache returns an untyped element, so the cast to a list of literals is unchecked.
     */
    @SuppressWarnings("unchecked")
    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        List<String> args = operand.getArgs();
        
        // An invalid licence yields an empty list, so the clause matches nothing, and no cache
        // entry is written.
        if(LicenseUtils.isValid()) {
        	JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
        	List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
        	// A stored entry is reused only when the cache delay is not "0"; with "0" every call
        	// recomputes.
        	if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
        		literals.addAll(cachedLiterals);
        	} else {
        		// Every version in the instance is loaded, and the project and permission filters
        		// are applied in memory afterwards.
        		Collection<Version> versionObjects = versionManager.getAllVersions();
        		List<Version> validVersions = new ArrayList<Version>();
        		// An unknown key gives a null project, which equals no version's project, so
        		// nothing matches. Any argument count other than one takes the all-projects
        		// branch.
        		if (args.size() == 1) {
        			String pKey = args.get(0);
        			Project project = projectManager.getProjectObjByKey(pKey);
        			for (Version version : versionObjects) {
        				if (version.getProjectObject().equals(project)) {
        					if (canSeeVersion(context, version)) {
        						validVersions.add(version);
        					}
        				}
        			}
        		} else {
        			for (Version version : versionObjects) {
        				if (canSeeVersion(context, version)) {
        					validVersions.add(version);
        				}
        			}
        		}

        		// The current instant is read once, so every version is compared against the same
        		// moment. A version dated at or before it, or with no date, is left out.
        		Date today = new Date();
        		for (Version version : validVersions) {
        			if (version.getReleaseDate() != null
        					&& version.getReleaseDate().after(today)) {

        				literals.add(new QueryLiteral(operand, version.getId()));
        			}
        		}
        		
        		// Even an empty result is cached, so a repeated call with the same key skips the
        		// scan.
        		jqlCacheManager.addToCache(cacheKey, literals);
        	}
        }

        return literals;
    }

    /**
     * Either the query overrides security or the user must hold BROWSE on the version's project.
     */
    private boolean canSeeVersion(QueryCreationContext context, Version version) {
        return context.isSecurityOverriden()
                || permissionManager.hasPermission(
                        Permissions.BROWSE,
                        version.getProjectObject(),
                        (context.getUser()));
    }

    /**
     * Checks run in order and stop at the first failure among licence, user and argument count. A
     * single argument must name an existing project the given user can browse.
     */
    public MessageSet validate(User user, FunctionOperand operand,
            TerminalClause clause) {
        List<String> args = operand.getArgs();
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (args != null && args.size() > 1) {
            messages.addErrorMessage("No of arguments cannot be more than one for "
                    + getFunctionName());
        } else if (args.size() == 1) {
            String pKey = operand.getArgs().get(0);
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

        return messages;
    }

}
