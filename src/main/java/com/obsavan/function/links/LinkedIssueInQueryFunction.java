/*
 * Implements a JQL function that runs a JQL query given as its first argument and returns the ids
 * of the issues linked to the query's results, optionally limited to one link type given as a
 * second argument. validate checks the licence, the user's permission and the arguments. getValues
 * builds the result by running executeQuery as the calling user, then calling getLinkedIssues once
 * for each matched issue, which searches with the linkedIssues JQL function. The per-function
 * project ids from PropertyUtil narrow that second search. The computed literals are stored in
 * JQLCacheManager under a key of user, operand and security-override flag, and reused only when
 * Helper.lookInCache allows it for this function name.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class LinkedIssueInQueryFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(LinkedIssueInQueryFunction.class);
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    /**
     * Passed, together with getFunctionName(), to the cache manager, Helper and PropertyUtil, so
     * every lookup they make is scoped to this function's name.
     */
    private final ActiveObjects ao;

    public LinkedIssueInQueryFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService,
                                      JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    @Override
    public JiraDataType getDataType() {
        // The literals built in getValues hold issue ids, so the clause compares issues.
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Only the lower bound is declared here; the upper bound of two arguments is enforced in
        // validate.
        return 1;
    }

    /**
     * With an invalid licence no search runs and the empty list is returned, so the clause matches
     * nothing. The cache is always read, but a cached value is used only when lookInCache is true
     * for this function and the cache returned a non-null list. Otherwise the value is recomputed
     * and written back to the cache, even when it is empty.
     */
    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<>();
        if (LicenseUtils.isValid()) {
            // The key includes the user and the security-override flag because the searches run as
            // that user, so two users with the same arguments can see different linked issues.
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            //Value in cache?
            if (!Helper.lookInCache(getFunctionName(), ao) || cachedLiterals == null) {
                //Nope. Determine value and store in cache

                Set<Issue> validIssues = new HashSet<>();
                List<String> args = operand.getArgs();
                User user = context.getUser();
                String query = args.get(0);
                String linkType = null;
                // With one argument linkType stays null, and getLinkedIssues then passes only the
                // issue key, so links of any type count.
                if (args.size() == 2) {
                    linkType = args.get(1);
                }
                try {
                    //Do we need to filter by projects ?
                    List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                    // An empty array means no project filter. For example, mapped ids [10000,
                    // 10001] become {10000, 10001}, and each linked-issue search gains a project
                    // restriction on those two projects.
                    int projectSize = mappedProjects.size();
                    Long[] pids = new Long[projectSize];
                    if (projectSize > 0) {
                        int cnt = 0;
                        for (Long mappedProject : mappedProjects) {
                            pids[cnt++] = mappedProject;
                        }
                    }
                    //Execute the query and check the linked issues
                    List<Issue> issues = executeQuery(user, query);
                    // One extra search runs per matched issue, so a query matching N issues costs
                    // N + 1 searches.
                    for (Issue issue : issues) {
                        // The HashSet collapses an issue reached from several query results into
                        // one entry.
                        validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, pids));
                    }
                    //Add the matched elements to the list
                    for (Issue issue : validIssues) {
                        // Each literal carries the issue's numeric id, which is what the ISSUE
                        // data type compares against.
                        literals.add(new QueryLiteral(operand, issue.getId()));
                    }
                } catch (SearchException e) {
                    // A failing search is logged and fails the query, so nothing partial is
                    // returned or cached.
                    log.error("Erro during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }

                //Add to cache
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            } else {
                //Yes. Add the value to lst
                literals.addAll(cachedLiterals);
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        // The checks are chained, so only the first failing category is reported: licence, then
        // permission, then arguments.
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            messageSet.addErrorMessage("You do not have the permission to execute this function. " +
                    "Please contact the Administrator for details");
        } else {
            //Check arguments
            List<String> args = operand.getArgs();
            // A null argument list is treated like an empty one and reported as too few arguments.
            if (args == null || args.size() < 1) {
                messageSet.addErrorMessage("Minimum One argument expected for " + getFunctionName());
            } else if (args.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else if (args.size() == 1) {
                String query = args.get(0);
                validateQuery(query, user, messageSet);
            } else if (args.size() == 2) {
                String query = args.get(0);
                String linkType = args.get(1);
                validateQuery(query, user, messageSet);
                // A null or empty second argument is reported as a missing link type instead of
                // being looked up.
                if (TextUtils.stringSet(linkType)) {
                    validateLinkType(linkType, messageSet);
                } else {
                    messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
                }

            }
        }
        return messageSet;
    }

    /**
     * Only whether the query parses is reported; the parser's own error messages are not copied
     * into the message set.
     */
    private void validateQuery(String query, User user, MessageSet messageSet) {
        SearchService.ParseResult parseResult = searchService.parseQuery(user, query);
        if (!parseResult.isValid()) {
            messageSet.addErrorMessage("Invalid JQL Query in function: " + getFunctionName());
        }
    }

    /**
     * A link type is accepted if it matches either the inward or the outward description of some
     * link type, so both directions of a link can be named. The outward lookup runs only when the
     * inward lookup finds nothing.
     */
    private void validateLinkType(String linkType, MessageSet messageSet) {
        Collection<IssueLinkType> inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        if (inwardLinkTypes.isEmpty()) {
            Collection<IssueLinkType> outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
            if (outwardLinkTypes.isEmpty()) {
                messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
            }
        }
    }

    /**
     * The query is parsed again here because getValues gets only the raw string. On a parse error
     * the errors are logged and an empty list is returned, so the function yields no issues
     * instead of failing.
     */
    private List<Issue> executeQuery(User user, String jqlQuery) throws SearchException {
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
        if (parseResult.isValid()) {
            // The unlimited pager fetches every match, not just the first page.
            SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
            return results.getIssues();
        } else {
            log.warn("Error parsing jqlQuery: " + parseResult.getErrors());
        }
        return Collections.emptyList();
    }

    /**
     * Builds the clause "issue in linkedIssues(key)" or "issue in linkedIssues(key, linkType)",
     * and adds "AND project in (pids)" when pids is non-empty. It then runs the search as
     * remoteUser without paging. pids must be non-null; an empty array means no project filter.
     */
    public List<Issue> getLinkedIssues(User remoteUser, String issueKey, String linkType, Long[] pids) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        if (pids.length == 0) {
            if (linkType == null) {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey});
            } else {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey, linkType});
            }
        } else {
            if (linkType == null) {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey}).and().project(pids);
            } else {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey, linkType}).and().project(pids);
            }
        }
        Query query = builder.buildQuery();
        SearchResults results = searchService.search(remoteUser, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

}
