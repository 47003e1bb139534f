/*
 * Provides a JQL user function that takes a regular expression and returns the users whose whole
 * name matches it. getValues checks the licence and reuses a cached literal list keyed by
 * searcher, operand and security flag when allowed, or else scans all users with String.matches
 * and caches the result. validate rejects short patterns, patterns starting with '*' and patterns
 * that Helper.isValidPattern refuses; getValues repeats the length and '*' checks itself and
 * yields an empty list when they fail.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class UserMatchesFunction extends AbstractJqlFunction {
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public UserMatchesFunction(JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.jqlCacheManager = jqlCacheManager;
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
                List<String> args = functionOperand.getArgs();
                if (args.size() == 1) {
                    String pattern = args.get(0);
                    // Patterns of three characters or fewer, or starting with '*', produce no
                    // users; a leading '*' has nothing to repeat and is not a valid regular
                    // expression.
                    if (TextUtils.stringSet(pattern) && pattern.length() > 3 && !pattern.startsWith("*")) {
                        List<String> validUsers = new ArrayList<String>();

                        Collection<User> users = UserUtils.getAllUsers();
                        for (User user : users) {
                            // matches must cover the whole name: the pattern adm.* matches admin
                            // but not sysadmin, which needs .*adm.* instead.
                            if (user.getName().matches(pattern))
                                validUsers.add(user.getName());
                        }

                        for (String user : validUsers) {
                            literals.add(new QueryLiteral(functionOperand, user));
                        }
                    }
                }
                // Stored even when empty, including for rejected patterns or a wrong argument
                // count.
                jqlCacheManager.addToCache(jqlCacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Checks stop at the first failure: licence, then permission, then argument count and
        // pattern.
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
        MessageSet messages = validateNumberOfArgs(functionOperand, 1);
        if (!messages.hasAnyErrors()) {
            String pattern = functionOperand.getArgs().get(0);
            if (TextUtils.stringSet(pattern) && pattern.length() > 3) {
                if (pattern.startsWith("*"))
                    messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
                else if (!Helper.isValidPattern(pattern))
                    messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression");
            } else {
                // Reached for a pattern that is not set or has at most three characters, for
                // example a.* with exactly three.
                messages.addErrorMessage("The pattern in " + getFunctionName() + " should have atleast 4 characters");
            }
        }
        return messages;
    }
}
