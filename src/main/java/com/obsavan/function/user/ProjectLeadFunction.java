/*
 * Maps a single project key to the user name of that project's lead, for user-type JQL clauses.
 * getValues checks the licence and reuses a cached literal list when Helper.lookInCache allows it
 * and an entry exists. Otherwise it looks the project up through ProjectManager and caches a list
 * holding at most one name. validate checks the licence, then the calling user through Helper. It
 * then checks that exactly one argument is given and that it names an existing project.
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
 * JQL function returning the project lead of the project with the provided key.
 * Takes the project key as its argument.
 */
public class ProjectLeadFunction extends AbstractJqlFunction {

    private final ProjectManager projectManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public ProjectLeadFunction(JQLCacheManager jqlCacheManager, ProjectManager projectManager, ActiveObjects ao) {
        this.jqlCacheManager = jqlCacheManager;
        this.projectManager = projectManager;
        this.ao = ao;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid()) {
            // Keyed by user, operand and security-override flag, so the same project key asked by
            // another user is computed and cached separately.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(), ao);

            if (Helper.lookInCache(this.getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {

                // Only the first argument is read; getMinimumNumberOfExpectedArguments requires at
                // least one.
                String pKey = functionOperand.getArgs().get(0);
                Project project = projectManager.getProjectObjByKey(pKey);

                User lead = project.getLead();

                // A project without a lead yields an empty list, which is still cached and then
                // served as a hit because it is not null.
                if (lead != null) {
                    literals.add(new QueryLiteral(functionOperand, lead.getName()));
                }
                jqlCacheManager.addToCache(cacheKey, literals, this.getFunctionName(), ao);

            }
        }

        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Each failing branch returns its own fresh message set at once, so only one kind of error
        // is reported per call.
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        } else {
            if (!Helper.isValidUser(user, this.getFunctionName(), ao)) {
                MessageSet messages = new MessageSetImpl();
                messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
                return messages;
            } else {
                // validateNumberOfArgs demands exactly one argument, stricter than the minimum of
                // one; the project lookup runs only after that passes, because get(0) needs an
                // argument to exist.
                MessageSet messages = this.validateNumberOfArgs(functionOperand, 1);
                if (!messages.hasAnyErrors()) {
                    String pKey = functionOperand.getArgs().get(0);
                    Project project = projectManager.getProjectObjByKey(pKey);
                    if (project == null) {
                        messages.addErrorMessage("Invalid Project Key in " + this.getFunctionName());
                    }
                }
                return messages;
            }
        }
    }
}
