/*
 * Implements a JQL function that returns the parent issues of sub-tasks whose status is in a
 * comma-separated list. validate checks the license, requires exactly one argument and checks
 * every listed name against Jira's statuses. getValues splits the argument, searches sub-tasks
 * through getSubtaskIssuesByStatus and turns each distinct, non-null parent into an issue-id
 * literal. Results are cached in the shared JQLCacheManager, keyed by user, operand and
 * security-override flag, and are recomputed when the cache delay property is "0" or no entry
 * exists.
 */
package com.obsavan.function.subtasks;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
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
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class SubtaskStatusFunction extends AbstractJqlFunction {
    private final Logger log = Logger.getLogger(SubtaskStatusFunction.class);

    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;

    public SubtaskStatusFunction(final SearchService searchService, JQLCacheManager jqlCacheManager) {
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // The status list is mandatory, so at least one argument is required.
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // An invalid license leaves this empty, so nothing matches.
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if(LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(),functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals  = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
            // A cache delay of "0" bypasses the cached entry, but the fresh result is still
            // stored.
            if(PropertyUtil.getCacheDelay().equals("0") || cachedLiterals == null) {
                List<Issue> issues = new ArrayList<Issue>();
                // Only commas separate names, so "Open, Closed" yields "Open" and " Closed" with
                // its leading space.
                String[]statuses = functionOperand.getArgs().get(0).split(",");
                try {
                    List<Issue> subtasks = getSubtaskIssuesByStatus(statuses, queryCreationContext.getUser());
                    for(Issue subtask : subtasks ) {
                        Issue parent = subtask.getParentObject();
                        // Null parents are skipped, and repeated parents are added once: sub-tasks
                        // A1, A2 and B1 give [A, B].
                        if(parent != null && !issues.contains(parent))
                            issues.add(parent);
                    }
                } catch (SearchException e) {
                    log.error("Unexpected Search Exception:"+e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                // Emits one literal per parent id, in first-seen order.
                for(Issue issue :issues) {
                    literals.add(new QueryLiteral(functionOperand, issue.getId()));
                }
                // The returned list object itself is what gets cached.
                jqlCacheManager.addToCache(cacheKey, literals);
            }
            else {
                // Copies the cached literals into the new list instead of returning the cached
                // list.
                literals.addAll(cachedLiterals);
            }
        }
        return literals;
    }

    private List<Issue> getSubtaskIssuesByStatus(String[] status, User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // Matches sub-tasks in any one of the given statuses.
        builder.where().status(status).and().issueTypeIsSubtask();
        Query query = builder.buildQuery();
        // Runs as the querying user, with the unlimited filter so every match is returned.
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

    /**
     * Stops at the license error; otherwise every status problem is collected into one message
     * set.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        if(!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        // Adds an error unless exactly one argument is present, and status names are checked only
        // when that passes.
        MessageSet messages = validateNumberOfArgs(functionOperand, 1);
        if(!messages.hasAnyErrors()){
            String[] args =  functionOperand.getArgs().get(0).split(",");
            Collection<Status> statuses = ComponentManager.getInstance().getConstantsManager().getStatusObjects();
            String[] validStatuses = new String[statuses.size()];
            int cnt = 0;
            for(Status s : statuses) {
                validStatuses[cnt++]=s.getName();
            }
            for(String val : args) {
                // Exact, case-sensitive matching against the status names, with one message per
                // unknown name.
                if(!ArrayUtils.contains(validStatuses, val))
                    messages.addErrorMessage("Invalid Status "+val+" in "+getFunctionName());
            }
        }
        return messages;
    }

}
