/*
 * Finds issues that have no links, or no links of one named type, as a JQL function returning
 * issue ids. validate accepts either no argument or one non-empty link type that matches the
 * inward or outward description of some link type. getValues either reuses a cached literal list
 * for the same user, operand and security flag, or searches for issues not returned by the
 * hasLinks JQL function and caches the ids it gets. The link check itself is left to hasLinks;
 * this class negates it and collects the result.
 */
package com.obsavan.function.links;

import com.atlassian.core.util.collection.EasyList;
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
import com.obsavan.util.PropertyUtil;
import com.atlassian.crowd.embedded.api.User;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/*
Implements JQL function to retrieve Issues for which
no link is present
 */
public class UnlinkedIssuesFunction extends AbstractJqlFunction {

    /**
     * Used only during validation, to look up link types by their inward and outward descriptions.
     */
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;

    public UnlinkedIssuesFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, JQLCacheManager jqlCacheManager) {
        this.issueLinkTypeManager = issueLinkTypeManager;

        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Zero because the link type may be omitted, in which case a link of any type counts.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {

        List<QueryLiteral> queryLiteral = new LinkedList<QueryLiteral>();

        // Without a valid licence the empty list is returned and the cache is neither read nor
        // written.
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> literals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
            // A cached list is reused only when the cache delay property is not "0". Otherwise the
            // search reruns and its result is written back to the cache.
            if (!PropertyUtil.getCacheDelay().equals("0") && literals != null) {
                queryLiteral.addAll(literals);
            } else {
                List<String> args = functionOperand.getArgs();
                try {
                    User user = queryCreationContext.getUser();
                    String linkType = null;
                    // Only a single argument is taken as the link type. With none, linkType stays
                    // null and getAllIssues searches for issues with no links at all.
                    if (args.size() == 1) {
                        linkType = args.get(0);
                    }
                    List<Issue> allIssues = getAllIssues(linkType, user);
                    for (Issue issue : allIssues) {
                        queryLiteral.add(new QueryLiteral(functionOperand, issue.getId()));
                    }
                } catch (SearchException e) {
                    throw new RuntimeException(e);
                }

                // Only reached when the search succeeded; a failed search fails the query and
                // caches nothing.
                jqlCacheManager.addToCache(cacheKey, queryLiteral);
            }
        }
        return queryLiteral;
    }

    /*
    Validates arguments.
    linkType can be inward or outward link or can be omitted
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");

        } else {
            List<String> args = functionOperand.getArgs();
            if (args.size() > 1) {
                messageSet.addErrorMessage("Cannot have more than 1 argument for " + this.getFunctionName());
            } else if (args.size() == 1) {
                String linkType = args.get(0);
                // An empty or null argument is reported as a missing link type instead of being
                // looked up.
                if (TextUtils.stringSet(linkType)) {
                    validateLinkType(linkType, messageSet);
                } else {
                    messageSet.addErrorMessage("Linktype not given in " + this.getFunctionName());
                }
            }
        }
        return messageSet;
    }

    /**
     * A name is valid if any link type uses it as its inward or outward description, so for a type
     * described as "blocks" and "is blocked by", either phrase passes. The outward lookup runs
     * only when the inward one finds nothing.
     */
    private void validateLinkType(String linkType, MessageSet messageSet) {
        if (!isInwardLink(linkType)) {
            if (!isOutwardLink(linkType)) {
                messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + this.getFunctionName());
            }
        }
    }

    private boolean isInwardLink(String linkType) {
        Collection<IssueLinkType> inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        return !inwardLinkTypes.isEmpty();

    }

    private boolean isOutwardLink(String linkType) {
        Collection<IssueLinkType> outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
        return !outwardLinkTypes.isEmpty();
    }

    /**
     * Builds "issue not in hasLinks(linkType)", or hasLinks() with no argument when linkType is
     * null, and runs it as the given user with an unlimited pager so every match comes back in one
     * list.
     */
    private List<Issue> getAllIssues(String linkType, User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        if (linkType != null) {
            builder.where().issue().notInFunc("hasLinks", EasyList.build(linkType));
        } else {
            builder.where().issue().notInFunc("hasLinks");
        }
        Query query = builder.buildQuery();
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }


}
