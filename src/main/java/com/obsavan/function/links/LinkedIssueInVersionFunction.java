/*
 * Provides a JQL function that returns the issues linked to issues fixed in a given version,
 * leaving out any linked issue that is itself fixed in that version. getValues checks the licence
 * and the result cache first. On a miss it runs one fixVersion search as the calling user, then
 * one linkedIssues search per issue found, narrowed to the configured project ids when any are
 * set. It then caches the filtered issue ids. validate checks the arguments separately: a numeric
 * version id that exists, and an optional link type matching an inward or outward link
 * description.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Takes the version id and, optionally, a link type description, and yields the ids of the
 * matching linked issues.
 */
public class LinkedIssueInVersionFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(LinkedIssueInVersionFunction.class);

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final VersionManager versionManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public LinkedIssueInVersionFunction(IssueLinkTypeManager issueLinkTypeManager,
                                        SearchService searchService,
                                        VersionManager versionManager,
                                        JQLCacheManager jqlCacheManager,
                                        ActiveObjects ao) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.versionManager = versionManager;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * One argument is the least, and validate also caps the count at two.
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context,
                                        FunctionOperand operand,
                                        TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        // Without a valid licence nothing is searched or cached, and an empty list is returned.
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());

            // The cache is read before the lookInCache setting is checked. The cached list is used
            // only when that setting allows it and an entry exists; otherwise the result is
            // recomputed and stored again.
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                Set<Issue> validIssues = new HashSet<Issue>();
                List args = operand.getArgs();
                User user = context.getUser();
                // The first argument is a version id. A non-numeric value throws
                // NumberFormatException here; validate reports that case as an error.
                Long version = new Long((String) args.get(0));
                String linkType = null;
                // A second argument narrows every link search to that link type. With one
                // argument, linkType stays null and links of any type count.
                if (args.size() == 2) {
                    linkType = (String) args.get(1);
                }
                Version versionObj = versionManager.getVersion(version);
                // A version id with no Version behind it yields an empty result without any
                // search.
                if (versionObj != null) {
                    try {
                        // The configured project ids are copied into an array for the JQL project
                        // clause. An empty list gives a zero-length array, which getLinkedIssues
                        // treats as no project restriction.
                        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                        int projectSize = mappedProjects.size();
                        Long[] pids = new Long[projectSize];
                        if (projectSize > 0) {
                            int cnt = 0;
                            for (Long mappedProject : mappedProjects) {
                                pids[cnt++] = mappedProject;
                            }
                        }
                        List<Issue> issues = getIssuesForVersion(version, user);
                        // One linkedIssues search runs per issue in the version, and the results
                        // are merged into validIssues. Example: version V fixes A and B, A links
                        // to B and C, and B links to D. The set then holds A, B, C and D, since
                        // links are found from both ends, and the filter below keeps only C and D.
                        for (Issue issue : issues) {
                            validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, pids));
                        }

                        for (Issue issue : validIssues) {
                            // Only linked issues that are not themselves in the version
                            if (!issue.getFixVersions().contains(versionObj)) {
                                literals.add(new QueryLiteral(operand, issue.getId()));
                            }
                        }
                    } catch (SearchException e) {
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
                // An empty list is cached too, including when the version is gone. A failed
                // search fails the query and caches nothing.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    /**
     * Checks run in stages and stop at the first failing one: licence, then the user's permission
     * for this function, then the argument count, then the arguments themselves.
     */
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            List args = operand.getArgs();
            if (args == null || args.size() < 1) {
                messageSet.addErrorMessage("Minimum One argument expected for " + getFunctionName());
            } else if (args.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else if (args.size() == 1) {
                String version = (String) args.get(0);
                validateVersion(version, messageSet);
            } else if (args.size() == 2) {
                String version = (String) args.get(0);
                String linkType = (String) args.get(1);
                validateVersion(version, messageSet);
                // A second argument that TextUtils.stringSet rejects is reported, so an empty link
                // type is an error rather than meaning any type.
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
     * A non-numeric string gets two messages, the not-a-valid-Id one and the Invalid Version one,
     * because versionObj stays null after the catch. An empty string gets only the second message.
     */
    private void validateVersion(String version, MessageSet messageSet) {
        Version versionObj = null;
        if (TextUtils.stringSet(version)) {
            try {
                Long versionId = new Long(version);
                versionObj = versionManager.getVersion(versionId);
            } catch (NumberFormatException e) {
                messageSet.addErrorMessage("Version " + version + " in " + getFunctionName() + " is not a valid Id");
            }
        }
        if (versionObj == null) {
            messageSet.addErrorMessage("Invalid Version " + version + " in " + getFunctionName());
        }
    }

    /**
     * The name passes if some link type has it as its inward description, or else as its outward
     * description. The same text is later handed to linkedIssues by getLinkedIssues.
     */
    private void validateLinkType(String linkType, MessageSet messageSet) {
        Collection inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        if (inwardLinkTypes.isEmpty()) {
            Collection outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
            if (outwardLinkTypes.isEmpty()) {
                messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
            }
        }
    }

    private List<Issue> getIssuesForVersion(Long version, User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        builder.where().fixVersion(version);

        Query query = builder.buildQuery();
        final SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());

        return results.getIssues();
    }

    /**
     * Builds issue in linkedIssues(key) or linkedIssues(key, linkType), ANDed with a project
     * clause over pids when pids is non-empty. It returns every match the user can find, with no
     * paging limit.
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
        final SearchResults results = searchService.search(remoteUser, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

}
