/*
 * Returns the ids of issues that have links, with optional filters on the exact number of linked
 * issues and on a link description. It takes zero, one or two arguments: a positive count, a link
 * description, or a count followed by a description. validate checks the licence, the user's
 * permission and the form of the arguments before getValues runs. getValues reuses a cached result
 * for the same user, operand and security flag when caching is enabled. Otherwise it searches the
 * issues, which may be limited to mapped projects, and keeps those whose ids appear in a direct
 * SQL read of the issue link table. It then counts the links of each remaining issue as seen by
 * the searching user.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class HasLinksFunction extends AbstractJqlFunction {

    /**
     * Compared with the datasource field type name to decide whether the table name needs a schema
     * prefix.
     */
    private static final String MSSQL = "mssql";
    private static final Logger log = Logger.getLogger(HasLinksFunction.class);
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    private final IssueLinkManager issueLinkManager;
    private final ActiveObjects ao;

    public HasLinksFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, JQLCacheManager jqlCacheManager, IssueLinkManager issueLinkManager, ActiveObjects ao) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.issueLinkManager = issueLinkManager;
        this.ao = ao;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @Override
    public List<QueryLiteral> getValues(final QueryCreationContext context, final FunctionOperand operand, final TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // An invalid licence yields an empty list here; validate reports the licence error to the
        // user.
        if (LicenseUtils.isValid()) {
            final JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            // The cached entry is used only when caching is enabled for this function name and an
            // entry exists; otherwise the result is recomputed.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                final List<String> args = operand.getArgs();
                try {
                    User user = context.getUser();
                    List<Issue> issues = getAllIssues(user);
                    List<Long> validIssueIds = new ArrayList<Long>();
                    String linkType = null;
                    // -1 means no count constraint; validate only accepts counts of 1 or more, so
                    // -1 never clashes with a real count.
                    int count = -1;
                    // if the linked issues need to be checked for specific size and specific linktype
                    if (args.size() == 2) {
                        // With two arguments the first is parsed as the count; this relies on
                        // validate having accepted it as a positive integer.
                        count = Integer.parseInt(args.get(0));
                        linkType = args.get(1);
                    }
                    // if linked issues have to be checked just for specific size or specific linktypes
                    else if (args.size() == 1) {
                        // A single argument that is a positive integer is a count, for example
                        // "2". Anything else, such as "blocks", is taken as a link description.
                        if (isValidNumber(args.get(0))) {
                            count = Integer.parseInt(args.get(0));
                        } else {
                            linkType = args.get(0);
                        }
                    }
                    // Read once per evaluation so that link collections are loaded only for issues
                    // known to take part in some link.
                    List<Long> linkedIssuesFromDB = getLinkedIssuesFromDB();
                    IssueLinkType issueLinkType = null;
                    boolean inward = false;
                    boolean outward = false;
                    if (linkType != null) {
                        // A description can match an inward and an outward description at the same
                        // time. Both flags are then set, and the outward lookup overwrites
                        // issueLinkType. The next() call takes the first of possibly several link
                        // types that share the description.
                        if (isInwardLink(linkType)) {
                            inward = true;
                            issueLinkType = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType).iterator().next();
                        }
                        if (isOutwardLink(linkType)) {
                            outward = true;
                            issueLinkType = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType).iterator().next();
                        }
                    }
                    for (Issue issue : issues) {

                        if (linkedIssuesFromDB.contains(issue.getId())) {

                            // The link collection is built for the searching user, so the counts
                            // below are what that user's link collection reports.
                            LinkCollection linkCollection = issueLinkManager.getLinkCollection(issue, user);
                            if (linkType != null) {
                                if (inward) {
                                    // Links are looked up by the link type name that was resolved
                                    // from the description, not by the description the user typed.
                                    List<Issue> linkedIssues = linkCollection.getInwardIssues(issueLinkType.getName());
                                    if (linkedIssues != null && !linkedIssues.isEmpty()) {
                                        // With a count, the number of linked issues in this
                                        // direction must match exactly: count 2 accepts two inward
                                        // issues and rejects one or three.
                                        if (count == -1) {
                                            validIssueIds.add(issue.getId());
                                        } else if (linkedIssues.size() == count) {
                                            validIssueIds.add(issue.getId());
                                        }
                                    }
                                }
                                if (outward) {
                                    List<Issue> linkedIssues = linkCollection.getOutwardIssues(issueLinkType.getName());
                                    if (linkedIssues != null && !linkedIssues.isEmpty()) {
                                        if (count == -1) {
                                            validIssueIds.add(issue.getId());
                                        } else if (linkedIssues.size() == count) {
                                            validIssueIds.add(issue.getId());
                                        }
                                    }
                                }
                            } else {
                                // Without a link type, the count is checked against the
                                // collection's total of linked issues, whatever their type or
                                // direction.
                                Collection<Issue> linkedIssues = linkCollection.getAllIssues();
                                if (linkedIssues != null && !linkedIssues.isEmpty()) {
                                    if (count == -1) {
                                        validIssueIds.add(issue.getId());
                                    } else {
                                        if (linkedIssues.size() == count) {
                                            validIssueIds.add(issue.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (Long id : validIssueIds) {
                        literals.add(new QueryLiteral(operand, id));
                    }
                    // The computed list is stored even when cache lookup is disabled, ready for
                    // when lookup is enabled.
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                } catch (SearchException e) {
                    // The error is logged and rethrown, so the query fails instead of returning or
                    // caching an empty result.
                    log.error("Erro during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        }
        return literals;
    }

    /**
     * Returns the id of every issue that is the source or destination of any link. UNION removes
     * the duplicates. Any failure fails the search, so no partial list is returned.
     */
    private List<Long> getLinkedIssuesFromDB() {
        List<Long> linkedIssuesFromDB = new ArrayList<Long>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // Two separate factory instances are created, one for the datasource description and
            // one for the JDBC connection.
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            connection = new DefaultOfBizConnectionFactory().getConnection();
            // A scrollable result set is required, because the loop starts with first(), which a
            // forward-only cursor need not support.
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String schema = "";
            // Only on MSSQL is the table qualified with the schema name and a dot, giving
            // "<schema>.issuelink". Other databases use the bare table name.
            if (MSSQL.equals(datasourceInfo.getFieldTypeName())) {
                schema = datasourceInfo.getSchemaName() + '.';
            }
            StringBuffer query = new StringBuffer();

            query.append("select distinct SOURCE from  " + schema + "issuelink " +
                    "union select distinct DESTINATION from " + schema + "issuelink");

            statement.execute(query.toString());
            resultSet = statement.getResultSet();
            // first() returns false for an empty table, so the loop is skipped and an empty list
            // is returned.
            boolean hasData = resultSet.first();
            while (hasData) {
                linkedIssuesFromDB.add(resultSet.getLong(1));
                hasData = resultSet.next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Resources are closed in reverse order of opening. Close failures are printed rather
            // than thrown, so they do not replace the result or the exception that is already
            // propagating.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return linkedIssuesFromDB;
    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause clause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            List<String> args = operand.getArgs();

            // Zero arguments are allowed
            if (args.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else if (args.size() == 2) {
                // if 2 args then first should be count, second should be link type
                if (!isValidNumber(args.get(0))) {
                    messageSet.addErrorMessage("Invalid Count " + args.get(0) + " in " + getFunctionName());
                }
                String linkType = args.get(1);
                // An empty second argument gets its own message instead of the invalid link type
                // message.
                if (TextUtils.stringSet(linkType)) {
                    if (!isValidLinkType(linkType)) {
                        messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
                    }
                } else {
                    messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
                }

            }
            // if 1 arg, it is either count or link type
            else if (args.size() == 1 && !isValidNumber(args.get(0))) {
                String linkType = args.get(0);
                if (!(TextUtils.stringSet(linkType) && isValidLinkType(linkType))) {
                    messageSet.addErrorMessage("Argument should be a valid number or link type in " + getFunctionName());
                }
            }
        }
        return messageSet;
    }

    /**
     * Only integers of 1 or more are valid. Text and values beyond the int range throw
     * NumberFormatException and give false, for example "99999999999".
     */
    private boolean isValidNumber(String number) {
        try {
            int count = Integer.parseInt(number);
            return count > 0;
        } catch (NumberFormatException ne) {
            return false;
        }
    }

    /**
     * A link type is valid when it matches an inward or an outward description, not a link type
     * name.
     */
    private boolean isValidLinkType(String linkType) {
        return isInwardLink(linkType) || isOutwardLink(linkType);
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
     * Get all the issues on JIRA for the user
     *
     * @param user the user for search
     * @return the list of all the issues
     * @throws SearchException if there is an issue in search
     */
    private List<Issue> getAllIssues(final User user) throws SearchException {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        final List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
        final int projectSize = mappedProjects.size();
        if (projectSize > 0) {
            Long[] pids = new Long[projectSize];
            int cnt = 0;
            for (Long mappedProject : mappedProjects) {
                pids[cnt++] = mappedProject;
            }
            // When mapped project ids exist, the search covers only those projects.
            jqlQueryBuilder.where().project(pids);
        } else {
            // Every issue has an issue type, so this condition matches all issues the user can see
            // when no projects are mapped.
            jqlQueryBuilder.where().issueType().isNotEmpty();
        }
        Query query = jqlQueryBuilder.buildQuery();

        // The unlimited pager returns every matching issue at once; the database id list then
        // narrows which of them get their links loaded.
        final SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();

    }
}
