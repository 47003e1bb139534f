/*
 * Provides a JQL user function that takes a project key and a role name and returns the users who
 * are actors of that role in that project. getValues checks the licence, reuses a cached literal
 * list keyed by searcher, operand and security flag when allowed, or else resolves project and
 * role, asks ProjectRoleService for the role's actors as seen by the searching user, and caches
 * their names. validate checks licence and permission first, then reports an unknown project key
 * and an unknown role name together.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UsersInRoleFunction extends AbstractJqlFunction {
    private final ProjectManager projectManager;
    private final ProjectRoleService projectRoleService;
    /**
     * Resolves a role by name, both in getValues and in validateRole.
     */
    private final ProjectRoleManager projectRoleManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public UsersInRoleFunction(ProjectManager projectManager, ProjectRoleService projectRoleService, ProjectRoleManager projectRoleManager, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.projectManager = projectManager;
        this.projectRoleService = projectRoleService;
        this.projectRoleManager = projectRoleManager;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }


    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Project key comes first and role name second; validate also rejects more than two
        // arguments.
        return 2;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid()) {
            JQLCacheKey jqlCacheKey = new JQLCacheKey(context.getUser(), functionOperand, context.isSecurityOverriden());
            List<QueryLiteral> literalsFromCache = (List) jqlCacheManager.getElementFromCache(jqlCacheKey, getFunctionName(), ao);
            // Cached literals are reused only when an entry exists and Helper.lookInCache allows
            // it for this function.
            if (Helper.lookInCache(getFunctionName(), ao) && (literalsFromCache != null)) {
                literals.addAll(literalsFromCache);
            } else {
                List args = functionOperand.getArgs();
                if (args.size() == 2) {
                    String pKey = functionOperand.getArgs().get(0);
                    Project project = projectManager.getProjectObjByKey(pKey);

                    String roleName = functionOperand.getArgs().get(1);
                    ProjectRole role = projectRoleManager.getProjectRole(roleName);

                    // The lookup runs as the searching user; errors go into a fresh
                    // SimpleErrorCollection that is never read afterwards, so they show only
                    // through the returned actors.
                    ProjectRoleActors actors = projectRoleService.getProjectRoleActors(context.getUser(), role, project, new SimpleErrorCollection());

                    // Each user among the role's actors becomes one literal holding the user name;
                    // the set holds no duplicates.
                    Set<User> users = actors.getUsers();
                    for (User user : users) {
                        literals.add(new QueryLiteral(functionOperand, user.getName()));
                    }
                }
                // Stored even when empty, for example when the argument count is not two.
                jqlCacheManager.addToCache(jqlCacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }
        // Project and role are checked one after the other without stopping, so a query with both
        // wrong reports two errors.
        MessageSet messages = validateNumberOfArgs(functionOperand, 2);
        if (!messages.hasAnyErrors()) {
            String pKey = functionOperand.getArgs().get(0);
            validateProject(messages, pKey);

            String role = functionOperand.getArgs().get(1);
            validateRole(messages, role);
        }
        return messages;
    }

    /**
     * Adds an error to the shared message set when no project role has this name.
     */
    private void validateRole(MessageSet messages, String roleName) {
        ProjectRole role = projectRoleManager.getProjectRole(roleName);
        if (role == null)
            messages.addErrorMessage("Invalid Project Role in " + getFunctionName());
    }

    /**
     * Adds an error to the shared message set when no project has this key.
     */
    private void validateProject(MessageSet messages, String pKey) {
        Project project = projectManager.getProjectObjByKey(pKey);
        if (project == null)
            messages.addErrorMessage("Invalid Project Key in " + getFunctionName());
    }

}
