/*
 * Collects the user names of the leads of all projects, for user-type JQL clauses that take no
 * arguments. getValues checks the licence and reuses a cached literal list when Helper.lookInCache
 * allows it and an entry exists. Otherwise it walks every project from ProjectManager and caches
 * the list it builds. validate checks the licence, then the calling user through Helper, then that
 * no arguments were passed.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.LinkedList;
import java.util.List;

/**
 * JQL function returning the project leads of every project.
 * Takes no arguments.
 */
public class ProjectLeadsFunction extends AbstractJqlFunction {

    private final ProjectManager projectManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public ProjectLeadsFunction(ProjectManager projectManager, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.projectManager = projectManager;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid()) {
            // Keyed by user, operand and security-override flag, even though the project walk
            // itself does not use the user.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(), ao);

            if (Helper.lookInCache(this.getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                // Names are not deduplicated: a user leading three projects appears three times,
                // and the list follows the order in which ProjectManager returns projects.
                List<Project> projects = projectManager.getProjectObjects();
                for (Project project : projects) {
                    User lead = project.getLead();
                    // Projects with no lead add nothing, so an installation where no project has a
                    // lead caches an empty list.
                    if (lead != null) {
                        literals.add(new QueryLiteral(functionOperand, lead.getName()));
                    }
                }
                jqlCacheManager.addToCache(cacheKey, literals, this.getFunctionName(), ao);
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Checks run licence first, then permission, then argument count, and the first failure is
        // returned alone without the later checks.
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        } else {
            if (!Helper.isValidUser(user, this.getFunctionName(), ao)) {
                MessageSet messages = new MessageSetImpl();
                messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
                return messages;
            } else
                return this.validateNumberOfArgs(functionOperand, 0);
        }
    }
}
