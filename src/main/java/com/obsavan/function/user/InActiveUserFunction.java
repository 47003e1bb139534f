/*
 * Lists the user names of accounts stored as inactive, for use in user-type JQL clauses. getValues
 * checks the licence and reuses a cached literal list when Helper.lookInCache allows it and an
 * entry exists. Otherwise it queries the User entity through OfBizDelegator and caches the list it
 * builds. validate only checks that no arguments are given.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/**
 * JQL function returning the inactive users in JIRA.
 * Takes no arguments.
 */
public class InActiveUserFunction extends AbstractJqlFunction {

    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    private final OfBizDelegator delegator;

    public InActiveUserFunction(JQLCacheManager jqlCacheManager, ActiveObjects ao, OfBizDelegator delegator) {
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
        this.delegator = delegator;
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
            // Keyed by user, operand and security-override flag, so each searching user gets a
            // separate entry even though the delegator query does not use the user.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(), ao);

            if (Helper.lookInCache(this.getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                // Selects User rows whose active column equals the string "0"; rows with any other
                // value are not returned.
                List<GenericValue> users = delegator.findByAnd("User", MapBuilder.build("active", "0"));
                for (GenericValue user : users) {
                    String inactiveUser = user.getString("userName");
                    // Only names that UserUtils still resolves to a user become literals, so rows
                    // whose user cannot be looked up are skipped.
                    if (UserUtils.userExists(inactiveUser))
                        literals.add(new QueryLiteral(functionOperand, inactiveUser));
                }
                jqlCacheManager.addToCache(cacheKey, literals, this.getFunctionName(), ao);
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Unlike getValues, this performs no licence or permission check; passing any argument
        // makes validation fail.
        return this.validateNumberOfArgs(functionOperand, 0);
    }
}
