/*
 * JQL function that returns the ids of components whose name fully matches a regex. It searches
 * the projects mapped to the function, or all components when none are mapped. validate rejects
 * callers without a valid license or permission and checks the single pattern argument. getValues
 * repeats the license check, then either serves a cached result for the same user, operand and
 * security flag or computes and caches a new one.
 */
package com.obsavan.function.component;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * JQL function to search issues based on whether the component value of the
 * issue matches the given regex pattern.
 */
public class ComponentMatchesFunction extends AbstractJqlFunction {

    private final ProjectComponentManager projectComponentManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public ComponentMatchesFunction(ProjectComponentManager projectComponentManager, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.projectComponentManager = projectComponentManager;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getDataType()
     */
    public JiraDataType getDataType() {
        // Results are component ids, so the function is used with the component field.
        return JiraDataTypes.COMPONENT;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getMinimumNumberOfExpectedArguments()
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getValues(com.atlassian.jira.jql.query.QueryCreationContext, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // Without a valid license an empty list is returned and nothing is cached.
        if (LicenseUtils.isValid())
        {
            // The key combines user, operand and security override, so different users or
            // arguments get separate entries.
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(),ao);
            // The cache is read before this check, but its value is used only when lookInCache
            // allows it for this function.
            if (!Helper.lookInCache(this.getFunctionName(),ao) || cachedLiterals == null)
            {
                List<String> args = operand.getArgs();
                if (args.size() == 1) {
                    String pattern = args.get(0);
                    if (TextUtils.stringSet(pattern)) {
                        List<Long> projects = PropertyUtil.getMappedProjectIds(this.getFunctionName(),ao);
                        List<ProjectComponent> components = new ArrayList<ProjectComponent>();
                        // No mapped projects means every component in the instance is searched.
                        if (projects.size() == 0)
                            components.addAll(projectComponentManager.findAll());
                        else {
                            for (Long project : projects) {
                                // Components of every mapped project are gathered into one list.
                                components.addAll(projectComponentManager.findAllForProject(project));
                            }
                        }                
                        for(ProjectComponent component : components) {
                            // String.matches needs the whole name to match: pattern "Back.*"
                            // matches "Backend", while "Back" does not.
                            if (component.getName().matches(pattern)) {
                                  literals.add(new QueryLiteral(operand, component.getId()));
                            }
                        }
                    }
                }
                // Stored even when empty, for example after a wrong argument count, so later
                // identical calls can get the empty result from cache.
                jqlCacheManager.addToCache(cacheKey, literals,this.getFunctionName(),ao);
            }
            else
            {
                // Copied into a new list, so the caller receives its own list rather than the
                // cached one.
                literals.addAll(cachedLiterals);
            }
        }
        return literals;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#validate(com.atlassian.crowd.embedded.api.User, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        // License and permission failures return at once, so argument checks run only for
        // permitted callers.
        if(!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        if(!Helper.isValidUser(user, this.getFunctionName(),ao)) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }
        // Reports an error unless exactly one argument is given.
        MessageSet messages = validateNumberOfArgs(operand, 1);
        if(!messages.hasAnyErrors()) {
            String pattern = operand.getArgs().get(0);
            if (!TextUtils.stringSet(pattern)) {
                messages.addErrorMessage("The pattern in " + this.getFunctionName() + " cannot be empty");
            }
            else {
                // A leading '*' has nothing to repeat in a Java regex; this gives a specific hint
                // before the general validity check.
                if (pattern.startsWith("*")) {
                    messages.addErrorMessage("The regex pattern in " + this.getFunctionName() + " cannot start with '*'. Use '.*' instead.");
                } else if (!Helper.isValidPattern(pattern)) {
                    messages.addErrorMessage("The regex pattern in " + this.getFunctionName() + " is not a valid regular expression");
                }
            }
        }
        return messages;
    }
}
