package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.DateUtil;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * JQL function to get issues commented after a certain date
 *
 */
public class CommentedAfterDateFunction extends AbstractJqlFunction
{
    private static final String MSSQL = "mssql";
    private final JqlIssueSupport issueSupport;

    private final JQLCacheManager jqlCacheManager;

    private final ActiveObjects ao;

    public CommentedAfterDateFunction(JqlIssueSupport issueSupport,
                                      JQLCacheManager jqlCacheManager,
                                      ActiveObjects ao)
    {
        this.issueSupport = issueSupport;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    /**
     * the data type returned b this function
     */
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * the minumun no of arguments to instantiate this function
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        // The date argument is required. The user argument is optional.
        return 1;
    }

    /**
     * This method returns all issues where the comments where added after given date.
     *
     * @param queryCreationContext query context
     * @param operand              operand
     * @param terminalClause       terminal clause
     * @return list of issues
     */
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext,
                                        FunctionOperand operand, TerminalClause terminalClause)
    {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            // The user and the security-override flag are part of the key because the stored list
            // is filtered by that user's visibility.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                try
                {
                    List<String> args = operand.getArgs();
                    List<Long> commentedIssues = new ArrayList<Long>();
                    List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                    // Only one or two arguments run a query. Any other count leaves the list
                    // empty, and that empty list is still cached.
                    if (args.size() == 1)
                    {
                        Date date = DateUtil.getDate(args.get(0));
                        commentedIssues = getCommentedIssues(date, null, mappedProjects);
                    }
                    // If user is specified as 2nd argument, we need to get all issues where this particular user has commented.
                    else if (args.size() == 2)
                    {
                        Date date = DateUtil.getDate(args.get(0));
                        // validate has already checked that this name belongs to an existing user.
                        User user = UserUtils.getUser(args.get(1));
                        commentedIssues = getCommentedIssues(date, user, mappedProjects);
                    }
                    for (Long commentedIssue : commentedIssues)
                    {
                        if (isValidIssue(commentedIssue, queryCreationContext.getUser()))
                        {
                            literals.add(new QueryLiteral(operand, commentedIssue));
                        }
                    }
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                }
                catch (ParseException e)
                {
                    // An unparseable date returns an empty list and caches nothing.
                    e.printStackTrace();
                }
            }
        }
        return literals;
    }

    /**
     * Checks if given issue is a valid issue
     *
     * @param id   issue id
     * @param user user
     * @return true if valid issue
     */
    private boolean isValidIssue(Long id, User user)
    {
        return issueSupport.getIssue(id, user) != null;
    }

    /**
     * Get all issues where comments were added after given date
     *
     * @param date            date since when comments were added
     * @param user            user who commented
     * @param mappedProjectId list of project ids to search
     * @return list of issues
     */
    private List<Long> getCommentedIssues(Date date, User user, List<Long> mappedProjectId)
    {
        List<Long> commentedIssues = new ArrayList<Long>();
        // The window is [date, now). Comments whose created time is at or after the moment of the
        // query are left out.
        Date now = new Date();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        StringBuffer query = new StringBuffer();

        try
        {
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            connection = new DefaultOfBizConnectionFactory().getConnection();
            String schema = "";
            if(MSSQL.equals(datasourceInfo.getFieldTypeName())) {
                schema = datasourceInfo.getSchemaName() + ".";
            }

            // Builds a comma-separated project id list, for example [10000, 10001] gives
            // "10000,10001". An empty mapped list searches all projects.
            if (mappedProjectId.size() > 0)
            {
                int cnt = 0;
                StringBuffer projects = new StringBuffer("");
                for (Long mappedProject : mappedProjectId)
                {
                    projects.append(mappedProject);
                    if (cnt < (mappedProjectId.size() - 1))
                    {
                        projects.append(",");
                        cnt++;
                    }
                }
                // distinct keeps an issue with several matching comments from appearing more than
                // once. The bounds are written as Timestamp.toString() literals (yyyy-mm-dd
                // hh:mm:ss.fffffffff), which the database must accept as dates.
                query.append("select distinct JI.ID from "+schema+"jiraaction JA inner join "+schema+"jiraissue " +
                        "JI on JA.ISSUEID = JI.ID where JA.created >= '" + new Timestamp(date.getTime()) + "' and " +
                        "JA.created < '" + new Timestamp(now.getTime()) + "' and JA.ACTIONTYPE = 'comment' and " +
                        "JI.PROJECT IN (" + projects.toString() + ")");

            }
            else
            {
                query.append("select distinct JI.ID from "+schema+"jiraaction JA inner join "+schema+"jiraissue " +
                        "JI on JA.ISSUEID = JI.ID where JA.created >= '" + new Timestamp(date.getTime()) + "' and " +
                        "JA.created < '" + new Timestamp(now.getTime()) + "' and JA.ACTIONTYPE = 'comment'");
            }

            // Appended after either where clause, so it always narrows the result by AND. It is
            // the only placeholder, so it binds at index 1.
            if (user != null)
            {
                // Get where this user has commented.
                query.append(" and JA.AUTHOR = ?");
            }

            // The result set must be scrollable because the read loop begins with first().
            statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (user != null)
            {
                // Matches the author column against the user's name.
                statement.setString(1, user.getName());
            }
            resultSet = statement.executeQuery();
            for (boolean hasData = resultSet.first(); hasData; hasData = resultSet.next())
            {
                commentedIssues.add(resultSet.getLong(1));
            }
        }
        catch (Exception e)
        {
            // Any failure fails the search, so no partial id list is returned or cached.
            throw new RuntimeException(e);
        }
        finally
        {
            // Resources are closed in reverse order of opening, each close guarded separately.
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return commentedIssues;

    }
    /**
     * Validates the licence, the user's permission and the arguments
     */
    public MessageSet validate(User remoteUser, FunctionOperand operand,
                               TerminalClause terminalClause)
    {
        final MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else
        {
            if (!Helper.isValidUser(remoteUser, getFunctionName(), ao))
            {
                messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            }
            else
            {
                // number of arguments should not be more than two
                if (operand.getArgs().size() > 2)
                {
                    messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
                }
                // number of arguments is just one, this denotes date since when comments were added.
                else if (operand.getArgs().size() == 1)
                {
                    String date = operand.getArgs().get(0);
                    validateDate(date, messages);
                }
                // number of arguments is two, this denotes date since when comments were added and user who commented
                else if (operand.getArgs().size() == 2)
                {
                    String date = operand.getArgs().get(0);
                    validateDate(date, messages);
                    String user = operand.getArgs().get(1);
                    // The second argument must name an existing user.
                    if (!UserUtils.userExists(user))
                    {
                        messages.addErrorMessage("Invalid User:" + user + " in " + getFunctionName());
                    }
                }
            }
        }
        return messages;
    }

    /**
     * checks if the given date is valid input or not.
     *
     * @param date     date string
     * @param messages messages set to add errr messages to.
     */
    private void validateDate(String date, MessageSet messages)
    {
        // Accepts absolute dates in yyyy/MM/dd form or relative offsets, as the error text lists.
        if (!DateUtil.isValidateDate(date))
        {
            messages.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates " +
                    "(y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
