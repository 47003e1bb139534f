/*
 * Resolves a one-argument JQL function to the names of every group whose whole name matches a
 * regular expression, so a group clause can compare against them. validate rejects the call unless
 * the license check passes, Helper.isValidUser allows the user, there is exactly one argument, and
 * the pattern is over three characters, does not start with '*' and passes Helper.isValidPattern.
 * getValues repeats the license, length and '*' checks. It then either serves literals from the
 * shared JQLCacheManager or builds them from GroupManager and stores them there under the same
 * key.
 */
package com.obsavan.function.group;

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
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GroupMatchesFunction extends AbstractJqlFunction
{
    private final JQLCacheManager jqlCacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects ao;
    
    public GroupMatchesFunction(JQLCacheManager jqlCacheManager, GroupManager groupManager, ActiveObjects ao)
    {
        this.jqlCacheManager = jqlCacheManager;
        this.groupManager = groupManager;
        this.ao = ao;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.GROUP;
    }

    /**
     * Together with validateNumberOfArgs(operand, 1) in validate, this limits the call to exactly
     * one argument, the pattern.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {
        // Stays empty when the license check fails, so the clause then matches no group and
        // nothing is cached.
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            // The key combines the searcher, the operand with its argument and the
            // security-override flag, so the same pattern run by another user or with security
            // overridden gets its own entry.
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            
            // The cache is read before Helper.lookInCache is consulted; a cached value is used
            // only when that check also allows caching for this function name.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                List<String> args = operand.getArgs();
                if (args.size() == 1)
                {
                    String pattern = args.get(0);
                    // Mirrors validate: an unset pattern, or one of up to three characters such as
                    // "dev", yields no groups here instead of an error.
                    if (TextUtils.stringSet(pattern) && pattern.length() > 3)
                    {
                        // A leading '*' is a dangling quantifier that String.matches would reject
                        // with a PatternSyntaxException, so such a pattern quietly yields no
                        // groups here while validate reports it.
                        if (!pattern.startsWith("*"))
                        {
                            List<String> validGroups = new ArrayList<String>();
                            Collection<Group> groups = groupManager.getAllGroups();
                            for(Group group: groups)
                            {
                                // String.matches needs the whole name to match: "jira-.*" matches
                                // "jira-users", but "users" does not match "jira-users".
                                if (group.getName().matches(pattern))
                                {
                                    validGroups.add(group.getName());
                                }
                            }
                            for(String group: validGroups)
                            {
                                literals.add(new QueryLiteral(operand, group));
                            }
                        }
                    }
                }
                // The result is cached even when empty, including when the argument count or the
                // pattern was rejected above.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    /**
     * The license and user checks each return a fresh set holding a single error; otherwise at
     * most one pattern error is added to the argument-count result.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        if (!LicenseUtils.isValid())
        {
            MessageSet messages = new MessageSetImpl(); 
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        
        if (!Helper.isValidUser(user, getFunctionName(), ao))
        {
            MessageSet messages = new MessageSetImpl(); 
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }
        
        MessageSet messages = validateNumberOfArgs(operand, 1);
        if (!messages.hasAnyErrors())
        {
            String pattern = operand.getArgs().get(0);
            if (!TextUtils.stringSet(pattern) || pattern.length() <= 3)
            {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " should have atleast 4 characters");
            }
            else if (pattern.startsWith("*"))
            {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
            }
            else if (!Helper.isValidPattern(pattern))
            {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression");
            }
        }
        return messages;
    }

}
