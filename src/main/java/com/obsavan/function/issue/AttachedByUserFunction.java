/*
 * Resolves a JQL issue function to the IDs of issues carrying an attachment whose author is a
 * given user, named by the optional single argument or else the searcher. getValues either reads
 * JQLCacheManager or calls getAttachedIssues. When PropertyUtil maps no projects to this function,
 * that method queries all attachments through OfBiz; otherwise it runs a direct SQL join limited
 * to the mapped project IDs. Each found ID is kept only if the searcher can see the issue, and the
 * filtered list is cached. Both validate and getValues require a valid license and attachments
 * enabled in Jira.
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
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.util.UtilMisc;

public class AttachedByUserFunction extends AbstractJqlFunction
{
    /**
     * Compared with the datasource's field type name to decide whether table names in the raw SQL
     * need a schema prefix.
     */
    private static final String MSSQL = "mssql";
    private final OfBizDelegator ofBizDelegator;
    private final JqlIssueSupport issueSupport;
    private final JQLCacheManager jqlCacheManager;
    private final AttachmentManager attachmentManager;
    private final ActiveObjects ao;
    
    public AttachedByUserFunction(OfBizDelegator ofBizDelegator, JqlIssueSupport issueSupport, JQLCacheManager jqlCacheManager, AttachmentManager attachmentManager, ActiveObjects ao)
    {
        this.ofBizDelegator = ofBizDelegator;
        this.issueSupport = issueSupport;
        this.jqlCacheManager = jqlCacheManager;
        this.attachmentManager = attachmentManager;
        this.ao = ao;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // With an invalid license or attachments turned off, the list stays empty, so the clause
        // matches no issues and nothing is cached.
        if (LicenseUtils.isValid() && attachmentManager.attachmentsEnabled())
        {
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                User user = context.getUser();
                // The searcher is kept apart because user may be replaced by the argument;
                // visibility below is judged for the searcher, not for the named author.
                User contextUser = user;
                if (operand.getArgs().size() == 1)
                {
                    user = UserUtils.getUser(operand.getArgs().get(0));
                }
                // An empty list selects the OfBiz query over all projects in getAttachedIssues; a
                // non-empty one limits the SQL to those project IDs.
                List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
                // An anonymous searcher who names no user has no attachments of their own.
                List<Long> attachedIssues = (user == null) ? new ArrayList<Long>() : getAttachedIssues(user, mappedProjects);
                for(Long attachedIssue: attachedIssues)
                {
                    // Drops IDs of issues the searcher may not view, so a named user's attachments
                    // in projects hidden from the searcher do not appear.
                    if (isValidIssue(attachedIssue, contextUser))
                    {
                        literals.add(new QueryLiteral(operand, attachedIssue));
                    }
                }
                // The list is cached only after the searcher's visibility filter, which fits a key
                // that includes the searcher.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }
    
    private boolean isValidIssue(Long id, User user)
    {
        // JqlIssueSupport.getIssue returns null when the issue is missing or the user may not
        // browse it, so this is both an existence and a permission check.
        return issueSupport.getIssue(id, user) != null;
    }
    
    @SuppressWarnings("unchecked")
    private List<Long> getAttachedIssues(User user, List<Long> mappedProjects)
    {
        List<Long> attachedIssues = new ArrayList<Long>();
        if (mappedProjects.size() == 0)
        {
            EntityExpr expr = new EntityExpr("author", EntityOperator.EQUALS, user.getName());
            OfBizListIterator iterator =  ofBizDelegator.findListIteratorByCondition("FileAttachment", expr, null, 
                    UtilMisc.toList("issue"), null, 
                    new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, 
                                            EntityFindOptions.CONCUR_READ_ONLY, true, Integer.MAX_VALUE));
            // getCompleteList reads every row into memory, so the iterator can be closed before
            // the IDs are copied out.
            List<GenericValue> issues = iterator.getCompleteList();
            iterator.close();
            for(GenericValue issue: issues)
            {
                attachedIssues.add(issue.getLong("issue"));
            }
        }
        else
        {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            int cnt = 0;
            StringBuffer projects = new StringBuffer("");
            // Joins the IDs with commas: [10000, 10001, 10002] gives "10000,10001,10002". cnt only
            // advances while it is below size - 1, so no trailing comma is written.
            for(Long mappedProject: mappedProjects)
            {
                projects.append(mappedProject);
                if (cnt < mappedProjects.size() -1)
                {
                    projects.append(",");
                    cnt++;
                }
            }
            try
            {
                DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
                connection = new DefaultOfBizConnectionFactory().getConnection();
                String schema = "";
                // Only for SQL Server are table names qualified: with schema name "jira" they
                // become "jira.fileattachment" and "jira.jiraissue". Other databases use the bare
                // names.
                if(MSSQL.equals(datasourceInfo.getFieldTypeName()))
                {
                    schema = datasourceInfo.getSchemaName()+".";
                }
                StringBuffer query = new StringBuffer();
                // The author goes in through a bind parameter, while the project list is inlined
                // as text built only from Long values.
                query.append("select distinct JI.ID from " + schema + 
                             "fileattachment FA inner join "+ schema + "jiraissue JI on FA.ISSUEID = JI.ID " + 
                             "where FA.AUTHOR = ? and JI.PROJECT IN (" + projects.toString() + ")");
                // The scroll-insensitive type is requested because the loop starts with
                // resultSet.first(), which a forward-only result set may refuse.
                statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY);
                statement.setString(1, user.getName());
                statement.execute();
                resultSet = statement.getResultSet();
                // first() returns false on an empty result, so no matching rows leaves the list
                // empty.
                boolean has_data = resultSet.first();
                while(has_data == true) 
                {
                    attachedIssues.add(resultSet.getLong(1));
                    has_data = resultSet.next();
                }
            }
            catch (Exception e) 
            {
                // Any connection or SQL failure aborts the search as an unchecked exception, after
                // the finally block has closed whatever was opened.
                throw new RuntimeException(e);
            }
            finally
            {
                // Resources close in reverse order of opening. A failed close is only printed, not
                // rethrown, so it neither replaces the query's own exception nor skips closing the
                // connection.
                if(resultSet != null)
                {
                    try
                    {
                        resultSet.close();
                    }
                    catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                if(statement != null)
                {
                    try
                    {
                        statement.close();
                    }
                    catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return attachedIssues;
    }

    /**
     * Conditions are checked in a fixed order and only the first failing one is reported; zero
     * arguments passes and means the searcher's own attachments.
     */
    public MessageSet validate(User remoteUser, FunctionOperand operand, TerminalClause clause) {
        MessageSet messages = new MessageSetImpl(); 
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        
        if (!Helper.isValidUser(remoteUser, getFunctionName(), ao))
        {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }
        
        if (!attachmentManager.attachmentsEnabled())
        {
            messages.addErrorMessage("Attachments Not enabled for " + getFunctionName());
        }
        else if (operand.getArgs().size() > 1)
        {
            messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
        }
        else if (operand.getArgs().size() == 1)
        {
            String user = operand.getArgs().get(0);
            if (!UserUtils.userExists(user))
            {
                messages.addErrorMessage("Invalid User:" + user + " in " + getFunctionName());
            }
        }
        return messages;
    }
}
