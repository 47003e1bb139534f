/*
 * Implements a JQL function that returns the parent issues of sub-tasks assigned to a named user,
 * or to the querying user when no argument is given. validate checks the license and that any
 * single argument names an existing user. getValues searches sub-tasks through
 * getSubtaskIssuesByAssignee, collects each distinct parent and turns it into an issue-id literal.
 * The shared JQLCacheManager holds the result under a key of user, operand and security-override
 * flag, and a fresh search runs when the cache delay property is "0" or no entry exists.
 */
package com.obsavan.function.subtasks;

import com.atlassian.core.user.UserUtils;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.PropertyUtil;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class SubtaskAssignedToFunction extends AbstractJqlFunction {
    private final Logger log = Logger.getLogger(SubtaskAssignedToFunction.class);

    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;

    public SubtaskAssignedToFunction(final SearchService searchService, JQLCacheManager jqlCacheManager) {
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // With zero arguments allowed, an empty call searches for sub-tasks assigned to the
        // querying user.
        return 0;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Left empty when the license is invalid, so no issues match.
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if(LicenseUtils.isValid())
        {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(),functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals  = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
            // Recomputes on a cache miss or when the cache delay is "0", and writes the new list
            // back in both cases.
            if(PropertyUtil.getCacheDelay().equals("0") || cachedLiterals == null) {
                // Despite its name, this list collects parent issues, not sub-tasks.
                List<Issue> subtasks = new ArrayList<Issue>();
                List<String>args = functionOperand.getArgs();
                // If the search fails, the error is logged and the query fails, so no empty list is
                // cached.
                try {
                    User user = queryCreationContext.getUser();
                    List<Issue> issues = null;
                    // A single argument is the assignee name; otherwise the search uses the
                    // querying user.
                    if(args.size() == 1) {
                        issues = getSubtaskIssuesByAssignee(args.get(0), user);
                    }
                    else {
                        issues = getSubtaskIssuesByAssignee(null, user);
                    }
                    for(Issue issue : issues ) {
                        Issue parent = issue.getParentObject();
                        // Skips parents already collected: sub-tasks A1 and A2 of parent A and B1
                        // of parent B give [A, B]. The contains check is a linear scan of the
                        // list.
                        if(!subtasks.contains(parent))
                            subtasks.add(parent);
                    }
                } catch (SearchException e) {
                    log.error("Unexpected Search Exception:"+e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                // One literal per distinct parent, in the order the parents were first seen.
                for(Issue subtask :subtasks) {
                    literals.add(new QueryLiteral(functionOperand, subtask.getId()));
                }
                jqlCacheManager.addToCache(cacheKey, literals);
            }
            else {
                // Returns a copy of the cached literals rather than the cached list.
                literals.addAll(cachedLiterals);
            }
        }
        return literals;
    }


    /**
     * Builds "assignee = X AND issuetype in subTaskIssueTypes()", or currentUser() when assignee
     * is null.
     */
    private List<Issue> getSubtaskIssuesByAssignee(String assignee, User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        if(assignee != null) {
            builder.where().assigneeUser(assignee).and().issueTypeIsSubtask();
        }
        else {
            builder.where().assigneeIsCurrentUser().and().issueTypeIsSubtask();
        }
        Query query = builder.buildQuery();
        // Runs as the given user and returns every hit, not just one page.
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

    /**
     * Adds an error for an invalid license, for more than one argument, or for a single argument
     * that is not an existing user.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        if(!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else {
            List args = functionOperand.getArgs();
            if(args != null && args.size() > 1)
                messageSet.addErrorMessage("Cannot have more than One argument for "+getFunctionName());
            else if(args != null && args.size() == 1){
                String user1 = (String) args.get(0);
                validateUser(user1, messageSet);
            }
        }
        return messageSet;
    }

    private void validateUser(String user, MessageSet messages) {
        // Checks the name exactly as typed in the query.
        boolean exists = UserUtils.existsUser(user);
        if(!exists) {
            messages.addErrorMessage("Invalid User as 2nd argument in "+getFunctionName());
        }
    }
}
