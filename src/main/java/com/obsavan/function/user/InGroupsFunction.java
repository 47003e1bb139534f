/*
 * Turns one or more group names into the user names of their members, for user-type JQL clauses.
 * getValues checks the licence and reuses a cached literal list when Helper.lookInCache allows it
 * and an entry exists. Otherwise it walks the groups through GroupManager, merges their members
 * and caches the result. validate reports a missing licence or a user that Helper rejects. It also
 * reports each group name that does not exist.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * JQL function returning the users that belong to any of the passed groups.
 * Takes one or more group names as arguments.
 */
public class InGroupsFunction extends AbstractJqlFunction {

    private final JQLCacheManager jqlCacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects ao;

    public InGroupsFunction(JQLCacheManager jqlCacheManager, GroupManager groupManager, ActiveObjects ao) {
        this.jqlCacheManager = jqlCacheManager;
        this.groupManager = groupManager;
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
            // Keyed by user, operand and security-override flag; an empty cached list still counts
            // as a hit, since only null forces a rebuild.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(), ao);

            if (Helper.lookInCache(this.getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                // A list checked with contains keeps first-seen order and drops repeats: groups A
                // with members x and y, and B with members y and z, give x, y, z.
                List<String> users = new ArrayList<String>();
                final List<String> groupNames = functionOperand.getArgs();
                for (String groupName : groupNames) {
                    Group group = groupManager.getGroup(groupName);
                    // Unknown group names are skipped silently here; only validate reports them.
                    if (group != null) {
                        Collection<String> userNames = groupManager.getUserNamesInGroup(group);
                        for (String userName : userNames) {
                            if (!users.contains(userName))
                                users.add(userName);
                        }
                    }
                }

                for (String user : users) {
                    literals.add(new QueryLiteral(functionOperand, user));
                }
                // The merged list is cached even when every group was unknown and it is empty.
                jqlCacheManager.addToCache(cacheKey, literals, this.getFunctionName(), ao);

            }
        }

        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if (!Helper.isValidUser(user, this.getFunctionName(), ao)) {
                messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            } else {
                // Every argument is checked and each missing group adds its own error, so two bad
                // names give two messages; no argument-count check is made here beyond the minimum
                // of one.
                final List<String> groups = functionOperand.getArgs();
                for (String group : groups) {
                    if (!groupManager.groupExists(group))
                        messages.addErrorMessage("Invalid Group:" + group + " in " + this.getFunctionName());
                }
            }
        }
        return messages;
    }
}
