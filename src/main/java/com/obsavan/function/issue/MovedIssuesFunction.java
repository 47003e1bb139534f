/*
 * Answers a JQL function with the keys of moved issues, taken from change-history entries whose
 * field is "Key". getValues works only under a valid licence: it first tries a cache keyed by
 * user, operand and the security-override flag, and otherwise scans those change items, keeps the
 * keys that still resolve to an issue, and stores the result in the cache. validate checks the
 * licence, then the user's permission, then the argument count against zero.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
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
 * Gets moved issues
 */
public class MovedIssuesFunction extends AbstractJqlFunction {
    
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    private final OfBizDelegator delegator;
    private final IssueManager issueManager;
    
    public MovedIssuesFunction(JQLCacheManager jqlCacheManager, ActiveObjects ao, OfBizDelegator delegator, IssueManager issueManager) {
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
        this.delegator = delegator;
        this.issueManager = issueManager;
    }
    
    
    @Override
    public JiraDataType getDataType() {
        
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<QueryLiteral> getValues(
        QueryCreationContext queryCreationContext, FunctionOperand functionOperand,
        TerminalClause terminalClause) {
        
        // Returned as is when the licence check fails, so an invalid licence yields an empty
        // result rather than an error.
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        
        if (LicenseUtils.isValid()) {
            // The security-override flag is part of the key, so a search run with security
            // overridden never shares a cached entry with a normal one for the same user.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            // The cached list is used only when lookInCache allows caching for this function and
            // an entry exists; otherwise the list is rebuilt from the database.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                List<GenericValue> issues =
                    delegator.findByAnd("ChangeItem", MapBuilder.build("field", "Key"));
                for (GenericValue issue : issues) {
                    // newstring holds the key the issue received by the move; keys that no longer
                    // resolve to an issue are skipped.
                    String movedIssue = issue.getString("newstring");
                    if (issueManager.getIssueObject(movedIssue) != null) {
                        literals.add(new QueryLiteral(functionOperand, movedIssue));
                    }
                }
                // The rebuilt list is cached even when empty, so later calls with the same key
                // skip the scan.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }   
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            // Reached only after the licence and permission checks pass; its result replaces the
            // empty set, so only argument-count errors come back here.
            messages = validateNumberOfArgs(functionOperand, 0);
        }
        return messages;
        
    }

}
