/*
 * Resolves a JQL argument to the parent issues of the sub-tasks it matches, and returns them as
 * issue-id literals. getValues first checks the licence. It then reuses a cached literal list when
 * Helper.lookInCache allows it and an entry exists. Otherwise it runs the argument through
 * executeQuery, collects the distinct parents of sub-task hits, and stores the list back in
 * JQLCacheManager under the same key. validate applies the licence, user and argument checks and
 * reports problems as messages rather than exceptions.
 */
package com.obsavan.function.subtasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * JQL function returning the parent issues of the sub-tasks matched by the given JQL query.
 * Takes a single argument: the JQL query.
 */
public class SubtaskValueFunction extends AbstractJqlFunction {
    private static Logger log = Logger.getLogger(SubtaskValueFunction.class);

    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public SubtaskValueFunction(SearchService searchService, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        // With no valid licence the method returns an empty list without touching the cache or
        // running a search.
        if (LicenseUtils.isValid()) {
            // The key combines the searching user, the operand with its arguments and the
            // security-override flag, so two users running the same clause get separate entries.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            // The cached entry is fetched even when caching turns out to be off, and it is used
            // only if the next check passes; an empty cached list still counts as a hit, since
            // only null forces a rebuild.
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, this.getFunctionName(), ao);

            if (Helper.lookInCache(this.getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {

                final List<String> args = operand.getArgs();
                // Any other argument count produces an empty list that is not cached.
                if (args.size() == 1) {
                    String query = operand.getArgs().get(0);
                    // A set, so several sub-tasks under the same parent yield one parent: three
                    // matching sub-tasks under two parents give two literals.
                    Set<Issue> validIssues = new HashSet<Issue>();
                    try {
                        List<Issue> issues = executeQuery(queryCreationContext.getUser(), query);
                        for (Issue issue : issues) {
                            // Issues that are not sub-tasks are dropped rather than returned as
                            // themselves.
                            if (issue.isSubTask())
                                validIssues.add(issue.getParentObject());
                        }

                        for (Issue validIssue : validIssues) {
                            literals.add(new QueryLiteral(operand, validIssue.getId()));
                        }
                        // Empty results are cached too, including the one produced when the query
                        // fails to parse.
                        jqlCacheManager.addToCache(cacheKey, literals, this.getFunctionName(), ao);
                    } catch (SearchException e) {
                        log.error("Erro during search:" + e.getMessage(), e);
                        // Logging and then rethrowing unchecked aborts the whole JQL evaluation
                        // instead of returning a partial list.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return literals;
    }

    /**
     * Rewrites the query through Helper.getModifiedQuery for this function, parses it as the given
     * user and runs it with an unlimited pager, so every match is returned and not just the first
     * page; an unparsable query is logged and yields an empty list.
     */
    private List<Issue> executeQuery(User user, String jqlQuery) throws SearchException {
        StringBuffer modifiedQuery = Helper.getModifiedQuery(new StringBuffer(jqlQuery), this.getFunctionName(), ao);
        SearchService.ParseResult parseResult = searchService.parseQuery(user, modifiedQuery.toString());
        if (parseResult.isValid()) {
            final SearchResults results = searchService.search(
                    user,
                    parseResult.getQuery(),
                    PagerFilter.getUnlimitedFilter()
            );
            return results.getIssues();
        } else {
            log.warn("Error parsing jqlQuery: " + parseResult.getErrors());
            return Collections.emptyList();
        }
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
                // Replaces the empty message set, so licence and permission errors never mix with
                // argument-count errors.
                messages = this.validateNumberOfArgs(functionOperand, 1);
                if (!messages.hasAnyErrors()) {
                    String query = functionOperand.getArgs().get(0);
                    // Parses the argument as given, without the Helper rewrite that executeQuery
                    // applies.
                    SearchService.ParseResult parseResult = searchService.parseQuery(user, query);
                    if (!parseResult.isValid()) {
                        messages.addErrorMessage("Invalid JQL Query in function: " + this.getFunctionName());
                    }
                }
            }
        }
        return messages;
    }
}
