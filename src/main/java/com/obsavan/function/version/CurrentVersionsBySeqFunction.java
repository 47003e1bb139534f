/*
 * Answers a JQL function that returns Jira version IDs, picking one future-dated version per
 * project by its position in a sequence ordering. getValues turns the arguments into projects and
 * a zero-based position, filters the projects by BROWSE permission unless security is overridden,
 * and asks getVersionAtOrder for each project's pick. getVersionAtOrder keeps versions released
 * after now and sorts them with VersionSeqComparator before indexing. Results are cached per user,
 * operand and override flag. validate checks the argument forms before a query runs.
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
import com.obsavan.comparator.VersionSeqComparator;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CurrentVersionsBySeqFunction extends AbstractJqlFunction {

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    /**
     * Holds computed literal lists shared across calls and keyed by JQLCacheKey, so a repeated
     * query can reuse an earlier result.
     */
    private final JQLCacheManager jqlCacheManager;

    public CurrentVersionsBySeqFunction(PermissionManager permissionManager,
            ProjectManager projectManager, JQLCacheManager jqlCacheManager) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // With no arguments the function covers every project at position 0.
        return 0;
    }

    /**
     * The unchecked cast is of the cache's untyped element to a list of literals.
     */
    @SuppressWarnings("unchecked")
    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        List<String> args = operand.getArgs();

        // Without a valid licence nothing is computed or cached, and the clause matches no
        // versions.
        if(LicenseUtils.isValid()) {
	        // The key includes the user and the override flag because the permission filter
	        // depends on both.
	        JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
        	List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
        	// A cache delay of "0" bypasses any stored entry; the freshly built list is still
        	// stored afterwards.
        	if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
        		literals.addAll(cachedLiterals);
        	} else {
        		List<Project> projects = new ArrayList<Project>();
        		int order = 0;
        		// Project key first, then a position; text that fails to parse leaves the position
        		// at 0.
        		if (args.size() == 2) {
        			String pKey = args.get(0);
        			projects.add(projectManager.getProjectObjByKey(pKey));
        			String orderString = args.get(1);
        			try {
        				order = Integer.parseInt(orderString);

        			} catch (NumberFormatException nf) {
        			}
        		} else if (args.size() == 1) {
        			// A numeric single argument selects that position in every project, so "1"
        			// gives the second version of each; otherwise it is taken as a project key at
        			// position 0.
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
        			// A null result means the project has no future-dated version at a usable
        			// position, so it adds nothing.
        			Version versionAtOrder = getVersionAtOrder(project, order);
        			if (versionAtOrder != null) {
        				validVersions.add(versionAtOrder);
        			}
        		}

        		for (Version version : validVersions) {
        			literals.add(new QueryLiteral(operand, version.getId()));
        		}
        		
        		// The list is cached even when empty, so the next call with the same key returns
        		// empty at once.
        		jqlCacheManager.addToCache(cacheKey, literals);
        	}
        }

        return literals;
    }

    /**
     * A version qualifies only with a release date strictly after this instant. The clamp maps any
     * position beyond the end to the last sorted entry, so with two versions a position of 4 gives
     * index 1.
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

        Collections.sort(versionList, new VersionSeqComparator());
        if (order >= versionList.size()) 
            order = versionList.size() -1;
        // An empty list makes the index -1, and the project then yields nothing, as does a negative
        // position.
        return (order >= 0) ? versionList.get(order) : null;
    }

    /**
     * A project passes when security is overridden for the query or when the context user holds
     * BROWSE on it.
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
     * The same override-or-BROWSE test, applied to the owning project of a single version.
     */
    private boolean canSeeVersion(QueryCreationContext context, Version version) {
        return context.isSecurityOverriden()
                || permissionManager.hasPermission(
                        Permissions.BROWSE,
                        version.getProjectObject(),
                        (context.getUser()));
    }

    /**
     * Only the first failing check among licence, user and argument count is reported. A lone
     * numeric argument skips the project check entirely. Two arguments can yield both a project
     * error and a position error.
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
     * True exactly when Integer.parseInt succeeds, so negative numbers pass. A position of -3
     * makes every project yield nothing, while decimals and out-of-range numbers fail.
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
     * Checks that the key resolves to a project and that the given user can browse it, with no
     * security override applied.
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
