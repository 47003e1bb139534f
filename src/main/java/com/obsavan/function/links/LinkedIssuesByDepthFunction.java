/*
 * Provides a JQL function that returns the issues reachable from a start issue by following links
 * up to a given number of hops, optionally only links of one type. The start issue itself is left
 * out. getValues is synchronized: it checks the licence and the cache, resets the shared traversal
 * fields, and searches the start issue's direct links. For a depth of two or more it then recurses
 * through getAllLinkedIssues, which calls getLinkedIssues per issue and level. getLinkedIssues
 * records each searched key in processedIssues. validate separately checks the issue key, a
 * positive depth and the link type.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Takes an issue key, a depth and an optional link type description, and yields issue ids.
 */
public class LinkedIssuesByDepthFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(LinkedIssuesByDepthFunction.class);

    private final IssueLinkManager issueLinkManager;
    private final IssueManager issueManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    /**
     * Traversal state: rebuilt at the start of every uncached evaluation, which is synchronized so
     * that concurrent searches do not share it, and filled by the helper methods. processedIssues
     * holds the keys already searched, each with the shallowest level it was searched at.
     */
    private Set<Issue> linkedIssues;
    private Map<String, Integer> processedIssues;

    /**
     * Only the injected services are set here. The traversal fields stay null until getValues
     * assigns them, so getLinkedIssues needs such a run to have happened first.
     */
    public LinkedIssuesByDepthFunction(IssueLinkManager issueLinkManager,
                                       IssueManager issueManager,
                                       IssueLinkTypeManager issueLinkTypeManager,
                                       SearchService searchService,
                                       JQLCacheManager jqlCacheManager,
                                       ActiveObjects ao) {
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 2;
    }

    /**
     * Synchronized on the instance, so concurrent evaluations run one at a time, and even a cache
     * hit waits for the lock.
     */
    @Override
    public synchronized List<QueryLiteral> getValues(QueryCreationContext context,
                                        FunctionOperand operand,
                                        TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid()) {
            // The key is built from the user, the operand with its arguments, and the
            // security-override flag.
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());

            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            // A cached list is used only when lookInCache allows it and an entry exists. Otherwise
            // the traversal runs and its result is stored again.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                List args = operand.getArgs();
                String issueKey = null;
                // Both traversal fields are replaced before any search, so keys recorded by an
                // earlier evaluation cannot block searches in this one.
                linkedIssues = new HashSet<Issue>();
                processedIssues = new HashMap<String, Integer>();
                if (args.size() == 2) {
                    //Issue Key and linked depth is given
                    issueKey = (String) args.get(0);
                    // The depth argument is raised by one to fit the counter in
                    // getAllLinkedIssues, which starts at 1. Example: depth 2 becomes 3. The start
                    // issue is searched at level 0 and its direct links at level 1. The call with
                    // cnt 2 adds the second-hop issues, and the call with cnt 3 fails cnt < depth
                    // and stops.
                    int depth = Integer.parseInt((String) args.get(1)) + 1;
                    try {
                        User user = context.getUser();
                        // The direct links form the first hop and are always kept. Depth 1 (2
                        // after the shift) stops here because the test below needs more than 2.
                        List<Issue> issues = getLinkedIssues(user, issueKey, null, 0);
                        linkedIssues.addAll(issues);
                        if (depth > 2) {
                            getAllLinkedIssues(user, issues, depth, 1, null);
                        }
                    } catch (SearchException e) {
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                } else if (args.size() == 3) {
                    //Issue Key, linked depth and linktype is given
                    issueKey = (String) args.get(0);
                    int depth = Integer.parseInt((String) args.get(1)) + 1;
                    String linkType = (String) args.get(2);
                    try {
                        User user = context.getUser();
                        List<Issue> issues = getLinkedIssues(user, issueKey, linkType, 0);
                        linkedIssues.addAll(issues);
                        if (depth > 2) {
                            getAllLinkedIssues(user, issues, depth, 1, linkType);
                        }
                    } catch (SearchException e) {
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
                // The start issue can come back through its neighbours' links: if A links to B,
                // B's search returns A. It is dropped here by comparing keys.
                Iterator<Issue> iterator = linkedIssues.iterator();
                while (iterator.hasNext()) {
                    Issue issue = iterator.next();
                    if (!issue.getKey().equals(issueKey)) {
                        literals.add(new QueryLiteral(operand, issue.getId()));
                    }
                }

                // An empty list is cached too, including one left by an unexpected argument
                // count.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }
        }

        return literals;
    }

    /**
     * Walks one level per call. cnt is the level of the issues passed in: each of their keys is
     * searched at that level, and the results are recursed into at cnt + 1 while cnt < depth. The
     * issues passed in, not the newly found ones, are added to linkedIssues, so new issues enter
     * the set one call down. issueType carries the link type description, or null for any type.
     */
    private void getAllLinkedIssues(User user, List<Issue> issues, int depth, int cnt, String issueType) throws SearchException {
        if (cnt < depth) {
            for (Issue issue : issues) {
                List<Issue> newIssues = getLinkedIssues(user, issue.getKey(), issueType, cnt);
                linkedIssues.addAll(issues);
                // Null comes back for a key that was already searched at this level or a shallower
                // one, which ends this branch on cycles and on shared neighbours.
                if (newIssues != null && !newIssues.isEmpty()) {
                    getAllLinkedIssues(user, newIssues, depth, cnt + 1, issueType);
                }
            }
            cnt++;
        }
    }

    /**
     * Checks run in stages: licence, user permission, whether issue linking is enabled, argument
     * count, and then the arguments. A failure at any earlier stage skips the later ones.
     */
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if (!Helper.isValidUser(user, getFunctionName(), ao)) {
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
                return messageSet;
            }
            if (!issueLinkManager.isLinkingEnabled()) {
                messageSet.addErrorMessage("Linking is not enabled for " + getFunctionName());
                return messageSet;
            }
            List args = operand.getArgs();
            // Null, fewer than two, or more than three arguments are errors. With two or three
            // arguments, every value is checked and all the messages are collected.
            if (args == null || args.size() < 2) {
                messageSet.addErrorMessage("Minimum two arguments expected for " + getFunctionName());
            } else if (args.size() > 3) {
                messageSet.addErrorMessage("Cannot have more than 3 arguments for " + getFunctionName());
            } else if (args.size() == 2) {
                String issue = (String) args.get(0);
                String depth = (String) args.get(1);
                validateIssue(issue, messageSet);
                validateNumber(depth, messageSet);
            } else if (args.size() == 3) {
                String issue = (String) args.get(0);
                String depth = (String) args.get(1);
                String linkType = (String) args.get(2);
                validateIssue(issue, messageSet);
                validateNumber(depth, messageSet);
                if (TextUtils.stringSet(linkType)) {
                    validateLinkType(linkType, messageSet);
                } else {
                    messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
                }
            }
        }
        return messageSet;
    }

    private void validateLinkType(String linkType, MessageSet messageSet) {
        Collection inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        if (inwardLinkTypes.isEmpty()) {
            Collection outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
            if (outwardLinkTypes.isEmpty()) {
                messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
            }
        }
    }

    /**
     * The issue must exist. When projects are mapped to this function, it must also belong to one
     * of them; with no mapping, any existing issue passes. The traversal adds no project clause,
     * so only the start issue is held to the mapping.
     */
    private void validateIssue(String issueKey, MessageSet messageSet) {
        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            messageSet.addErrorMessage("Invalid issue " + issueKey + " in " + getFunctionName());
        } else {
            List<Long> projects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
            if (projects.size() > 0 && !projects.contains(issue.getProjectObject().getId())) {
                messageSet.addErrorMessage("Issue " + issueKey + " in " + getFunctionName() + " does not belong to a project that is configured to use JQL Tricks Plugin");
            }
        }
    }

    /**
     * Accepts only an integer of 1 or more. Zero, negative numbers and non-numbers each add one
     * message.
     */
    private void validateNumber(String number, MessageSet messages) {
        try {
            int depth = Integer.parseInt(number);
            if (depth <= 0) {
                messages.addErrorMessage("Depth cannot be Zero or Negative for " + getFunctionName());
            }
        } catch (NumberFormatException ne) {
            messages.addErrorMessage("Second argument should be a number for " + getFunctionName());
        }
    }

    /**
     * Returns the issues linked to issueKey, of linkType when that is not null, as found by
     * remoteUser. It returns null when the key was already searched at this level or a shallower
     * one.
     */
    public List<Issue> getLinkedIssues(User remoteUser, String issueKey, String linkType, int level) throws SearchException {
        List<Issue> issues = null;
        // A key is searched again only when it is reached at a shallower level than before, since
        // its neighbours are then within the depth; otherwise a repeat returns null, and callers
        // must allow for that. The first call from getValues always gets a list, because
        // processedIssues was just cleared.
        Integer processedLevel = processedIssues.get(issueKey);
        if (processedLevel == null || level < processedLevel) {
            JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
            if (linkType == null) {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey});
            } else {
                builder.where().issue().inFunc("linkedIssues", new String[]{issueKey, linkType});
            }
            Query query = builder.buildQuery();
            final SearchResults results = searchService.search(remoteUser, query, PagerFilter.getUnlimitedFilter());
            // The key is recorded, with its level, only after the search returns. A
            // SearchException leaves it unrecorded and propagates to getValues, which rethrows it.
            processedIssues.put(issueKey, level);
            issues = results.getIssues();
        }
        return issues;
    }

}
