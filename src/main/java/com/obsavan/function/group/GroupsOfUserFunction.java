/*
 * Resolves a JQL group function to the names of the groups a user belongs to: the user named by
 * its single optional argument, or the searcher when called with none. validate applies the same
 * license and Helper.isValidUser checks as the other functions. It then rejects more than one
 * argument, or a name for which UserUtils.userExists fails. getValues builds one literal per group
 * name from GroupManager and keeps them in the shared JQLCacheManager, keyed by searcher, operand
 * and security override.
 */
package com.obsavan.function.group;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserUtils;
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

public class GroupsOfUserFunction extends AbstractJqlFunction
{
    private final JQLCacheManager jqlCacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects ao;
    
    public GroupsOfUserFunction(JQLCacheManager jqlCacheManager, GroupManager groupManager, ActiveObjects ao)
    {
        this.jqlCacheManager = jqlCacheManager;
        this.groupManager = groupManager;
        this.ao = ao;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.GROUP;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // Zero arguments means the searcher's own groups; validate caps the count at one.
        return 0;
    }

    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            
            // Cached literals are used only when Helper.lookInCache allows it for this function
            // name and an entry exists for the key.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                Collection<String> validGroups = new ArrayList<String>();
                User user = null;
                // getValues itself does not check for extra arguments: with two or more it falls
                // back to the searcher, a case validate refuses.
                if (operand.getArgs().size() == 1)
                {
                    user = UserUtils.getUser(operand.getArgs().get(0));
                }
                else
                {
                    user = context.getUser();
                }
                // No user is found for an anonymous search without an argument, or for a name
                // UserUtils.getUser cannot resolve. The empty list is then returned and nothing is
                // cached, so the lookup repeats on the next search.
                if (user != null)
                {
                    // The ArrayList created above is replaced by the collection GroupManager
                    // returns.
                    validGroups = groupManager.getGroupNamesForUser(user);
                    for(String group: validGroups)
                    {
                        literals.add(new QueryLiteral(operand, group));
                    }
                    // Only a resolved user's result reaches the cache, even when that user belongs
                    // to no group.
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                }
            }
        }
        return literals;
    }

    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        MessageSet messages = new MessageSetImpl(); 
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        
        if (!Helper.isValidUser(user, getFunctionName(), ao))
        {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }
        
        // At most one error is added here, either too many arguments or an unknown user name; zero
        // arguments always passes.
        if (operand.getArgs().size() > 1)
        {
            messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
        }
        else if (operand.getArgs().size() == 1)
        {
            String usr = operand.getArgs().get(0);
            if (!UserUtils.userExists(usr))
            {
                messages.addErrorMessage("Invalid User:" + usr + " in " + getFunctionName());
            }
        }
        return messages;
    }

}
