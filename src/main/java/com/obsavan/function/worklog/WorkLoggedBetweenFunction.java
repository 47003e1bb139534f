/*
 * Provides a JQL function that returns the ids of issues with a worklog starting within a date
 * range, optionally only worklogs by one author given as a third argument. getValues checks the
 * licence and the per-user cache. On a miss it parses both dates and queries worklog joined to
 * jiraissue through JDBC, limited to the mapped projects. It then keeps only the ids that
 * JqlIssueSupport resolves for the current user before caching the list under the user, operand
 * and security-override flag. validate checks the licence, the user's permission, time tracking,
 * the argument count of two or three, both dates and the author.
 */
package com.obsavan.function.worklog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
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

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class WorkLoggedBetweenFunction extends AbstractJqlFunction {
	private final Logger log = org.apache.log4j.Logger.getLogger(WorkLoggedBetweenFunction.class);
	
	/**
	 * Compared with the datasource field type name to decide whether tables are prefixed with the
	 * schema name.
	 */
	private static final String MSSQL="mssql";
	private final WorklogService worklogService;
	private final JQLCacheManager jqlCacheManager;
	private final JqlIssueSupport issueSupport;
	private final ActiveObjects ao;

	public WorkLoggedBetweenFunction(
			WorklogService worklogService,
			JQLCacheManager jqlCacheManager,
			JqlIssueSupport issueSupport,
			ActiveObjects ao) {
		this.worklogService = worklogService;
		this.jqlCacheManager = jqlCacheManager;
		this.issueSupport = issueSupport;
		this.ao=ao;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 2;
	}

	@Override
	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand,
			TerminalClause clause) {		
		List<String> args = operand.getArgs();
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if(LicenseUtils.isValid()){
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			@SuppressWarnings("unchecked")
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(),ao);		
			if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals != null){
				literals.addAll(cachedLiterals);
			}
			else{
				try {
					// Both dates are parsed before the argument count is examined. A count of two
					// means every author counts, and three passes the third argument as the author
					// name. No ordering of start and end is enforced, so an end at or before the
					// start yields no ids.
					Date start = DateUtil.getDate(args.get(0));
					Date end = DateUtil.getDate(args.get(1));
					User user = context.getUser();
					List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
					List<Long> workLoggedIssues = new ArrayList<Long>();
					if(args.size() == 2){
						workLoggedIssues = getWorkLoggedIssues(start,end,null,mappedProjects);
					}
					else if(args.size() == 3){
						String userName = args.get(2);
						workLoggedIssues = getWorkLoggedIssues(start,end,userName,mappedProjects);
					}
					for (Long workLoggedIssue : workLoggedIssues) {
						// Ids that getIssue does not resolve for the searching user are left out,
						// so the result differs per user, which is why the user is part of the
						// cache key.
						if(isValidIssue(workLoggedIssue,user)){
							literals.add(new QueryLiteral(operand, workLoggedIssue));
						}
					}									
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);			
			}
		}
		return literals;
	}

	/**
	 * Looks up the issue through JqlIssueSupport with the given user and reports whether anything
	 * came back.
	 */
	private boolean isValidIssue(Long id, User user) {
		return (issueSupport.getIssue(id, user) != null);		
	}

	/**
	 * Returns distinct issue ids. Any exception fails the search, so no partial list is
	 * returned. The result set, statement and connection are closed in the
	 * finally block, each on its own.
	 */
	private List<Long> getWorkLoggedIssues(Date start, Date end, String user, List<Long> mappedProjects) {
		List<Long> workLoggedIssues = new ArrayList<Long>();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
			connection = new DefaultOfBizConnectionFactory().getConnection();
			// Remains empty unless the field type is mssql. In that case a schema named dbo would
			// make the tables dbo.worklog and dbo.jiraissue.
			String schema = "";
			if(MSSQL.equals(datasourceInfo.getFieldTypeName())){
				schema = datasourceInfo.getSchemaName()+".";
			}
			StringBuffer query = new StringBuffer();
			// The range is half-open: a worklog starting exactly at start is included, but one
			// starting exactly at end is not. distinct keeps an issue to one row when several of
			// its worklogs fall in the range.
			query.append("select distinct JI.ID from "+schema+"worklog WL inner join "
					+schema+"jiraissue JI on WL.ISSUEID = JI.ID where WL.STARTDATE >= '"+new Timestamp(start.getTime())+"' and WL.STARTDATE < '"+new Timestamp(end.getTime())+"'");			
			// The author is the only bound parameter, so it is always index 1 and must match the
			// setString call below.
			if(user != null){
				query.append(" and WL.AUTHOR = ?");		
			}
			if(mappedProjects.size()!=0){
				// Builds a comma-separated id list by appending a comma after every id except the
				// last, so [10000, 10001] becomes "10000,10001". With no mapped projects, no
				// project condition is added.
				int cnt=0;
				StringBuffer projects = new StringBuffer("");
				for (Long mappedProject : mappedProjects) {
					projects.append(mappedProject);
					if(cnt < (mappedProjects.size()-1)){
						projects.append(",");
						cnt++;
					}
				}
				query.append(" and JI.PROJECT IN ("+projects.toString()+")");					
			}			
			// Scroll-insensitive is requested because reading starts with first(), which a
			// forward-only result set rejects under JDBC.
			statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if(user != null){
				statement.setString(1, user);
			}
			statement.execute();
			resultSet = statement.getResultSet();
			// first() is false when no rows came back, leaving the list empty.
			boolean has_data = resultSet.first();
			while(has_data){
				workLoggedIssues.add(resultSet.getLong(1));
				has_data = resultSet.next();			
			}			
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}
		finally{
			if(resultSet != null){
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(statement != null){
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(connection != null){
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return workLoggedIssues;
	}

	@Override
	public MessageSet validate(User user, FunctionOperand operand,TerminalClause clause) {
		List<String> args = operand.getArgs();
		MessageSet messages = new MessageSetImpl();
		// Only the first failing check is reported, in the order licence, permission, time
		// tracking, then argument count. With two or three arguments, every date and the author
		// are each checked, so several errors can come back together.
		if(!LicenseUtils.isValid()){
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if(!Helper.isValidUser(user, getFunctionName(),ao)){
			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");		
		}
		else if(!worklogService.isTimeTrackingEnabled()){
			messages.addErrorMessage("Time Tracking is not enabled for "+getFunctionName());
		}
		else if(args != null && args.size() <= 1){
			messages.addErrorMessage("Minimum 2 arguments required for "+getFunctionName());
		}
		else if(args != null && args.size() > 3){
			messages.addErrorMessage("No of arguments cannot be more than 3 for "+getFunctionName());
		}
		else if(args != null && args.size() == 2){
			validateDate(args.get(0), messages);
			validateDate(args.get(1), messages);
		}
		else if(args != null && args.size() == 3){
			validateDate(args.get(0), messages);
			validateDate(args.get(1), messages);
			validateUser(args.get(2), messages);
		}
		return messages;
	}

	private void validateUser(String user, MessageSet messages) {
		// The same string is later bound to WL.AUTHOR, so a name that passes here is matched
		// unchanged against the worklog author column.
		if(!UserUtils.userExists(user)){
			messages.addErrorMessage("Invalid User as 3rd argument in " +getFunctionName());
		}		
	}

	private void validateDate(String date, MessageSet messages) {
		if(!DateUtil.isValidateDate(date)){
			messages.addErrorMessage("Invalid Date as argument in " +getFunctionName()+". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
		}		
	}

}
