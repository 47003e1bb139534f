/*
 * Implements a JQL function that takes a version name and an optional link type. It returns the
 * ids of issues linked to issues fixed in any version of that name, excluding linked issues that
 * are themselves fixed in one of those versions. getValues resolves the name through
 * VersionManager and finds the fixed issues with getIssuesForVersion. It collects their links with
 * getLinkedIssues, narrowed by the per-function project ids, and filters the result with
 * hasVersion. Licence, permission and argument checks live in validate. The result is cached under
 * a key of user, operand and security-override flag, and reused only when Helper.lookInCache
 * allows it for this function name.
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

public class LinkedIssueInVersionByNameFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(LinkedIssueInVersionByNameFunction.class);
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    /**
     * Resolves the name argument into Version objects; one name can match versions in several
     * projects, and all of them are used.
     */
    private final VersionManager versionManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public LinkedIssueInVersionByNameFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService,
                                              VersionManager versionManager, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.versionManager = versionManager;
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
     * With an invalid licence the empty list is returned without any search. A cached list is used
     * only when lookInCache is true and the cache returned non-null. Otherwise the result is
     * computed and cached, including the empty result produced when the name matches no version.
     */
    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<>();
        if (LicenseUtils.isValid()) {
            // The key includes the user and the security-override flag because the searches run as
            // that user and their results depend on what that user can see.
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            //Value in cache?
            if (!Helper.lookInCache(getFunctionName(), ao) || cachedLiterals == null) {
                //Nope. Determine value and store in cache

                Set<Issue> validIssues = new HashSet<>();
                @SuppressWarnings({"unchecked"})
                List<String> args = operand.getArgs();
                User user = context.getUser();
                String version = args.get(0);
                String linkType = null;
                if (args.size() == 2) {
                    // With one argument linkType stays null, which makes getLinkedIssues match
                    // links of every type.
                    linkType = args.get(1);
                }
                // Versions are looked up by name across all projects. For example, a name "2.0"
                // existing in two projects yields both versions.
                Collection<Version> versionObjs = versionManager.getVersionsByName(version);
                //The version is valid
                if (versionObjs != null && !versionObjs.isEmpty()) {

                    try {
                        //Do we need to filter by projects?
                        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                        // An empty pids array disables the project filter; mapped ids [10000,
                        // 10001] would restrict every linked-issue search to those two projects.
                        int projectSize = mappedProjects.size();
                        Long[] pids = new Long[projectSize];
                        if (projectSize > 0) {
                            int cnt = 0;
                            for (Long mappedProject : mappedProjects) {
                                pids[cnt++] = mappedProject;
                            }
                        }                        
                        //Fetch all the issues for the version
                        List<Issue> issues = getIssuesForVersion(versionObjs, user);
                        for (Issue issue : issues) {
                            //Add all the linked Issues to validIssues
                            validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, pids));
                        }
                        for (Issue issue : validIssues) {
                            //Add the matched elements to the list if the issue is not fixed in the passed version
                            if (!hasVersion(issue, versionObjs)) {
                                literals.add(new QueryLiteral(operand, issue.getId()));
                            }
                        }
                    } catch (SearchException e) {
                        // A failing search is logged and fails the query, so nothing partial is
                        // returned or cached.
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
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

    /**
     * Does the issue have any of the passed versions in its fix versions?
     */
    private boolean hasVersion(Issue issue, Collection<Version> versionObjs) {
        // A null or empty fix-version list counts as not having the version. Otherwise the result
        // relies on Version equality in contains.
        Collection<Version> fixVersions = issue.getFixVersions();
        if (fixVersions != null && !fixVersions.isEmpty()) {
            for (Version version : fixVersions) {
                if (versionObjs.contains(version)) {
                    return true;
                }
            }
        }
        return false;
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
            @SuppressWarnings({"unchecked"})
            List<String> args = operand.getArgs();
            // A null argument list is treated like an empty one and reported as too few arguments.
            if (args == null || args.size() < 1) {
                messageSet.addErrorMessage("Minimum One argument expected for " + getFunctionName());
            } else if (args.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else if (args.size() == 1) {
                String version = args.get(0);
                validateVersion(version, messageSet);
            } else if (args.size() == 2) {
                String version = args.get(0);
                String linkType = args.get(1);
                validateVersion(version, messageSet);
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

    private void validateVersion(String version, MessageSet messageSet) {
        // A null or empty name skips the lookup and leaves this null, so it produces the same
        // "Invalid Version" message as a name with no matching version.
        Collection<Version> versionObjs = null;
        if (TextUtils.stringSet(version)) {
            versionObjs = versionManager.getVersionsByName(version);
        }
        if (versionObjs == null || versionObjs.isEmpty()) {
            messageSet.addErrorMessage("Invalid Version " + version + " in " + getFunctionName());
        }
    }

    private void validateLinkType(String linkType, MessageSet messageSet) {
        @SuppressWarnings({"unchecked"})
        Collection<IssueLinkType> inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        if (inwardLinkTypes.isEmpty()) {
            @SuppressWarnings({"unchecked"})
            Collection<IssueLinkType> outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
            if (outwardLinkTypes.isEmpty()) {
                messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
            }
        }
    }

    private List<Issue> getIssuesForVersion(Collection<Version> versions, User user) throws SearchException {
        // The ids of all same-named versions go into one fixVersion clause, so an issue fixed in
        // any of them matches.
        Long[] versionIds = new Long[versions.size()];
        int cnt = 0;
        for (Version version : versions) {
            versionIds[cnt++] = version.getId();
        }
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        builder.where().fixVersion(versionIds);

        Query query = builder.buildQuery();
        // The unlimited pager returns every match, so large versions produce correspondingly many
        // linked-issue searches.
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

    /**
     * Builds "issue in linkedIssues(key)" or "issue in linkedIssues(key, linkType)", and adds "AND
     * project in (pids)" when pids is non-empty. It then searches as remoteUser without paging.
     * pids must not be null.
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
