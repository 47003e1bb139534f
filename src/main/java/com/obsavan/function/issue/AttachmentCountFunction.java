/*
 * Implements a JQL function that returns the ids of issues whose attachment count meets a
 * comparison, such as "= 3" or "> 0". The function takes an optional count and an optional
 * operator. getValues checks the licence and then tries the cache, whose key combines the user,
 * the operand and the security-override flag. On a miss, and only if attachments are enabled, it
 * reads the mapped project ids and runs one grouped SQL query in getAttachedIssues. It then keeps
 * the ids the user can load and caches that list. validate checks the licence, the permission,
 * that attachments are enabled, the argument count and the argument formats, which
 * getAttachedIssues parses without checking.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * JQL function to get issues containing certain number of attachments
 *
 */

public class AttachmentCountFunction extends AbstractJqlFunction
{
    private final static Logger log = Logger.getLogger(AttachmentCountFunction.class);
    /**
     * Compared with the datasource field type name to decide whether table names need a schema
     * prefix.
     */
    private static final String MSSQL = "mssql";

    // hold services
    private final AttachmentManager attachmentManager;
    private final JqlIssueSupport issueSupport;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    /**
     * validateOperator accepts only these exact strings. getAttachedIssues places the operator
     * directly into the SQL text.
     */
    private static final String[] validOperators = new String[]{"<", "<=", "=", "!=", ">", ">="};

    public AttachmentCountFunction(AttachmentManager attachmentManager, JqlIssueSupport issueSupport, JQLCacheManager jqlCacheManager, ActiveObjects ao)
    {
        this.attachmentManager = attachmentManager;
        this.issueSupport = issueSupport;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    /**
     * Defines the data type returned
     */
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * With no arguments, getAttachedIssues uses "> 0", so the query matches issues that have at
     * least one attachment.
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 0;
    }

    /**
     * This method returns issues containing given number of attachments
     *
     * @param queryCreationContext query context
     * @param operand              operand
     * @param terminalClause       terminal clause
     * @return list of issues
     */
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext,
                                        FunctionOperand operand, TerminalClause terminalClause)
    {
        List<String> args = operand.getArgs();
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        // Without a valid licence, an empty list is returned; validate is what reports the licence
        // error.
        if (LicenseUtils.isValid())
        {
            User user = queryCreationContext.getUser();
            // The user and the override flag are part of the key because the cached list is
            // already filtered by that user's visibility.
            JQLCacheKey cacheKey = new JQLCacheKey(user, operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);

            // The cached value is used only when caching is switched on for this function name and
            // an entry exists; otherwise the list is rebuilt.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                // When attachments are disabled, the result is empty and nothing is cached.
                if (attachmentManager.attachmentsEnabled())
                {
                    List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                    List<Long> attachedIssues = getAttachedIssues(args, mappedProjects);
                    for (Long attachedIssue : attachedIssues)
                    {
                        // Ids that issueSupport cannot return for this user are dropped.
                        if (isValidIssue(attachedIssue, user))
                        {
                            literals.add(new QueryLiteral(operand, attachedIssue));
                        }
                    }
                    // The filtered list is cached even when it is empty.
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                }

            }

        }
        return literals;
    }

    private boolean isValidIssue(Long id, User user)
    {
        // A null from getIssue is treated as an issue the user cannot see.
        return issueSupport.getIssue(id, user) != null;
    }


    private List<Long> getAttachedIssues(List<String> args, List<Long> mappedProjects)
    {
        List<Long> attachedIssues = new ArrayList<Long>();
        int argsSize = args.size();
        // A non-numeric first argument makes parseInt throw here; validateNumber reports the same
        // case before the search runs.
        int attachmentCnt = (argsSize>0)?Integer.parseInt(args.get(0)) : 0;
        String operator = "=";

        // No arguments gives "> 0", one argument "3" gives "= 3", and the arguments "3", ">=" give
        // ">= 3".
        if(argsSize == 0)
            operator = ">";
        else if(argsSize == 2)
            operator = args.get(1);

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try
        {
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            connection = new DefaultOfBizConnectionFactory().getConnection();
            // A scrollable result set is required because the read loop starts with
            // resultSet.first().
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String schema = "";
            // On SQL Server, both tables are qualified as schema.table; other databases use
            // unqualified names.
            if(MSSQL.equals(datasourceInfo.getFieldTypeName())) {
                schema = datasourceInfo.getSchemaName() + ".";
            }
            StringBuffer query = new StringBuffer();
            // The join exists so JI.PROJECT can be used in the project filter.
            query.append("select issueid , count(*) as total from "+schema+"fileattachment FA inner join "+schema+"jiraissue JI on FA.ISSUEID = JI.ID");
            // An empty mapped-project list means the query has no project restriction.
            if (mappedProjects.size() > 0)
            {
                int cnt = 0;
                StringBuffer projects = new StringBuffer("");
                for (Long mappedProject : mappedProjects)
                {
                    projects.append(mappedProject);
                    // A comma follows every id except the last, so [10000, 10001] becomes
                    // "10000,10001".
                    if (cnt < (mappedProjects.size() - 1))
                    {
                        projects.append(",");
                        cnt++;
                    }
                }
                query.append(" where JI.PROJECT IN (" + projects.toString() + ")");
            }
            // Grouping runs only over attachment rows, so issues without attachments never appear:
            // "< 2" matches issues with exactly one attachment, and "= 0" matches nothing.
            query.append(" group by issueid having count(*) " + operator + " " + attachmentCnt);

            statement.execute(query.toString());
            resultSet = statement.getResultSet();
            // first() returns false on an empty result, so the loop body never runs.
            for (boolean hasData = resultSet.first(); hasData; hasData = resultSet.next())
            {

                // Column 1 is issueid, the first column in the select list.
                attachedIssues.add(resultSet.getLong(1));
            }
        }
        catch (Exception e)
        {
            // Any failure fails the search, so no partial id list is returned or cached.
            throw new RuntimeException(e);
        }
        finally
        {
            // Closing happens in reverse order of opening. A failed close is printed and does not
            // stop the later closes.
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
        return attachedIssues;
    }

    /**
     * Validates input
     *
     * @param searcher       searcher
     * @param functionOperand operand
     * @param terminalClause terminal clause
     * @return Messageset
     */
    public MessageSet validate(User searcher, FunctionOperand functionOperand,
                               TerminalClause terminalClause)
    {
        List<String> args = functionOperand.getArgs();
        final MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else
        {
            // These checks stop at the first failure, except with two arguments, where both the
            // number check and the operator check can add a message.
            if (!Helper.isValidUser(searcher, getFunctionName(), ao))
            {
                messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            }
            else if (!attachmentManager.attachmentsEnabled())
            {
                messages.addErrorMessage("Attachments are not enabled!");
            }
            else if (args != null && args.size() > 2)
            {
                // Any size above two is rejected here, so getAttachedIssues only ever sees zero,
                // one or two arguments.
                messages.addErrorMessage("No of arguments cannot be more than two for " + getFunctionName());
            }
            else if (args != null && args.size() == 1)
            {
                validateNumber(args.get(0), messages);
            }
            else if (args != null && args.size() == 2)
            {
                validateNumber(args.get(0), messages);
                validateOperator(args.get(1), messages);
            }
        }

        return messages;
    }

    private void validateOperator(String operator, MessageSet messages)
    {
        // The match is exact, so strings such as "==" or "<>" are rejected.
        if (!ArrayUtils.contains(validOperators, operator))
        {
            messages.addErrorMessage("Invalid Operator as 2nd argument for " + getFunctionName());
        }
    }

    private void validateNumber(String number, MessageSet messages)
    {
        try
        {
            // Any int value passes, including negative numbers and zero.
            Integer.parseInt(number);
        }
        catch (NumberFormatException ne)
        {
            messages.addErrorMessage("First argument should be a number for " + getFunctionName());
        }
    }
}
