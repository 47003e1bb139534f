/*
 * Finds the issues whose fix versions and affected versions are the same set, for use as a JQL
 * function that yields issue ids. The validate method rejects the call if the licence is invalid,
 * the user is not permitted, or any argument is given. getValues reuses a cached result for the
 * same user, operand and security flag when caching is enabled. Otherwise it searches for issues
 * that have both version fields set, compares the two version collections of each issue, and
 * caches the matching ids. The search can be limited to the projects mapped to this function name.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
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
import com.atlassian.jira.project.version.Version;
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

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Function to find all the issues which have same affected and fixed versions
 */
public class SameVersionsFunction extends AbstractJqlFunction {

    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    private final SearchService searchService;

    public SameVersionsFunction(final JQLCacheManager jqlCacheManager, final ActiveObjects ao, final SearchService searchService) {
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
        this.searchService = searchService;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Zero is both the minimum and the only accepted count, because validate requires that no
        // argument be given.
        return 0;
    }

    @Override
    public List<QueryLiteral> getValues(final QueryCreationContext context, final FunctionOperand operand, final TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // With an invalid licence the empty list is returned without error; validate is where the
        // licence problem is reported to the user.
        if (LicenseUtils.isValid()) {
            // The key includes the user and the security-override flag, so one user's filtered
            // results are never served to another user or context.
            final JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            // The cache entry is fetched first, but it is used only when caching is enabled for
            // this function name; otherwise the result is recomputed.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                try {
                    List<Issue> issues = getAllIssues(context.getUser());

                    for (Issue issue : issues) {
                        Collection<Version> fixVersions = issue.getFixVersions();
                        Collection<Version> affectedVersions = issue.getAffectedVersions();
                        // Order is ignored but multiplicity counts: fix {1.0, 2.0} against
                        // affected {2.0, 1.0} matches, while {1.0} against {1.0, 2.0} does not.
                        if (CollectionUtils.isEqualCollection(fixVersions, affectedVersions)) {
                            literals.add(new QueryLiteral(operand, issue.getId()));
                        }
                    }
                    // The fresh result is stored even when cache lookup is disabled, so it is
                    // ready once lookup is enabled.
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                } catch (SearchException e) {
                    // The search fails, so no empty list is returned as a result or cached.
                    throw new RuntimeException(e);
                }
            }
        }
        return literals;
    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause clause) {
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            messages = validateNumberOfArgs(operand, 0);
        }
        return messages;
    }

    /**
     * Get all the issues on JIRA for the user that have both fix and affected versions set
     *
     * @param user the user for search
     * @return the list of matching issues
     * @throws com.atlassian.jira.issue.search.SearchException if there is an issue in search
     */
    private List<Issue> getAllIssues(final User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        final List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
        // A non-empty mapped list restricts the search to those project ids; an empty list
        // searches every project the user can see.
        final int projectSize = mappedProjects.size();
        if (projectSize > 0) {
            Long[] pids = new Long[projectSize];
            int cnt = 0;
            for (Long mappedProject : mappedProjects) {
                pids[cnt++] = mappedProject;
            }
            // Requiring both fields to be non-empty keeps issues with no versions at all out of
            // the result, even though two empty collections would compare equal.
            builder.where().project(pids)
                    .and().fixVersion().isNotEmpty()
                    .and().affectedVersion().isNotEmpty();
        } else {
            builder.where().fixVersion().isNotEmpty()
                    .and().affectedVersion().isNotEmpty();
        }
        Query query = builder.buildQuery();
        // The unlimited pager loads every matching issue into memory before the version comparison
        // runs.
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }
}
