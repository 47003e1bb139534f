/*
 * Resolves the JQL function workStartedOn into the IDs of issues having a worklog whose STARTDATE
 * lies within one day from the given date, optionally only for worklogs by one author. getValues
 * checks the license, serves a cached list for the same user and operand when caching is on, and
 * otherwise queries the worklog and jiraissue tables directly through getWorkLoggedIssues, limited
 * to the projects configured for this function. Every returned ID is then kept only if
 * isValidIssue finds it visible to the searching user. validate checks license, user access, time
 * tracking and arguments in a fixed order before the query is run.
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

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * @function : workStartedOn(date)
 * Gets issues Work Logged with Start Date as specific day
 * 
 * @function : workStartedOn(date, user)
 * Gets issues Work Logged with Start Date as specific day by the given user
 * 
 * @param : date -> relative or absolute date
 * @param : user	
 */
public class WorkStartedOnFunction extends AbstractJqlFunction 
{
	/**
	 * Matched against the datasource field-type name to decide whether table names need a schema
	 * prefix.
	 */
	private static final String MSSQL = "mssql";
	private final Logger log = Logger.getLogger(WorkStartedOnFunction.class);
	private final WorklogService worklogService;
	private final JQLCacheManager jqlCacheManager;
	private final ActiveObjects ao;
	private final JqlIssueSupport issueSupport;
	
	public WorkStartedOnFunction(WorklogService worklogService, ActiveObjects ao, JQLCacheManager jqlCacheManager, JqlIssueSupport issueSupport) 
	{
		this.worklogService = worklogService;
		this.ao = ao;
		this.jqlCacheManager = jqlCacheManager;
		this.issueSupport = issueSupport;
	}
	

	public JiraDataType getDataType() 
	{
		return JiraDataTypes.ISSUE;
	}
	
	public int getMinimumNumberOfExpectedArguments() 
	{
		return 1;
	}

	/**
	 * Nothing is cached when the license is invalid; any other outcome, including an empty list
	 * after a bad date, is stored under the cache key.
	 */
	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) 
	{
		final List<String> args = operand.getArgs();
		final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		
		if(LicenseUtils.isValid())
		{
			// Because the user and the security-override flag are part of the key, cached results
			// stay separate for each user and permission mode.
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
			
			// The cache entry is fetched first but used only when this function is configured to
			// read from the cache.
			if(Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null)
			{
				literals.addAll(cachedLiterals);
			}
			else
			{
				try 
				{
					// A ParseException here skips the query entirely, so an empty literal list is
					// returned and cached.
					Date date = DateUtil.getDate(args.get(0));
					User user = context.getUser();
					// When no projects are configured this list is empty and the SQL searches all
					// projects.
					List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
					List<Long> workLoggedIssues = new ArrayList<Long>();
					
					// Only one or two arguments produce a query; any other count leaves the list
					// empty.
					if(args.size() == 1)
					{
						workLoggedIssues = getWorkLoggedIssues(date, null, mappedProjects);
					}
					else if(args.size() == 2)
					{
						String userName = args.get(1);
						workLoggedIssues = getWorkLoggedIssues(date, userName, mappedProjects);
					}
					
					// The SQL ignores issue security, so each ID is filtered by the user's
					// visibility before becoming a literal.
					for(Long workLoggedIssue: workLoggedIssues)
					{
						//check for user has Permission or not
						if(isValidIssue(workLoggedIssue, user)) 
						{
							//Add to Result List
							literals.add(new QueryLiteral(operand, workLoggedIssue));
						}
					}		
				}
				catch (ParseException e) 
				{
					//ignore
				}
				jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
			}
		}
		return literals;
	}

	/**
	 * Same query shape as a created-time search but filtered on STARTDATE: start inclusive, start
	 * plus one day exclusive, with optional author and project filters. Database errors are
	 * wrapped in a RuntimeException.
	 */
	private List<Long> getWorkLoggedIssues(Date date, String user,
			List<Long> mappedProjects) 
	{
		List<Long> workLoggedIssues = new ArrayList<Long>();
		// One calendar day later; for a start at midnight the window is that whole day.
		Date end = DateUtils.addDays(date, 1);
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try 
		{
			DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
			connection = new DefaultOfBizConnectionFactory().getConnection();
			
			String schema = "";
			if (MSSQL.equals(datasourceInfo.getFieldTypeName())) 
			{
				schema = datasourceInfo.getSchemaName() + ".";
			}
			
			StringBuffer query = new StringBuffer();
			// Dates are embedded as quoted Timestamp strings, while the author value is bound as a
			// parameter.
			query.append("select distinct JI.ID from " + schema + "worklog WL inner join " +schema+"jiraissue JI on WL.ISSUEID = JI.ID " +
				"where WL.STARTDATE >= '" + new Timestamp(date.getTime()) + "' and WL.STARTDATE < '" +  new Timestamp(end.getTime()) + "'");
			
			if(user != null) // Is second argument (user) is specified
			{
				// The single parameter in the statement, hence index 1 in setString below.
				query.append(" and WL.AUTHOR = ?");
			}
			
			if(mappedProjects.size() != 0) // If projects are selected in the configuration page
			{
				int cnt = 0;
				StringBuffer projects = new StringBuffer("");
				for(Long mappedProject: mappedProjects)
				{
					projects.append(mappedProject);
					
					// Comma only after all but the last ID: for three IDs cnt reaches 2 and the
					// third is appended without one.
					if(cnt < mappedProjects.size() - 1)
					{
						projects.append(",");	
						cnt++;
					}
				}
				
				query.append(" and JI.PROJECT IN (" + projects.toString() + ")");
			}
			
			// Scroll-insensitive mode lets the loop call first(), which a forward-only result set
			// would reject.
			statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if(user != null)
			{
				statement.setString(1, user);
			}
			statement.execute();
			
			resultSet = statement.getResultSet();
			// With no matching rows first() is false and the loop body never runs.
			for (boolean has_data = resultSet.first(); has_data; has_data = resultSet.next()) 
			{
				workLoggedIssues.add(resultSet.getLong(1));
			}
		}
		catch (Exception e) 
		{
			throw new RuntimeException(e);

		}
		finally
		{
			// Resources close in reverse order; close failures are only printed.
			if(resultSet != null)
			{
				try { resultSet.close();} catch (SQLException e) { e.printStackTrace();}
			}
			if(statement != null)
			{
				try { statement.close();} catch (SQLException e) { e.printStackTrace();}
			}
			if(connection != null)
			{
				try { connection.close();} catch (SQLException e) { e.printStackTrace();}
			}
		}
		return workLoggedIssues;
	}

	/**
	 * A null from getIssue covers both a missing issue and one the user cannot see.
	 */
	private boolean isValidIssue(Long id, User user) 
	{
		return issueSupport.getIssue(id, user) != null;
	}
	
	/**
	 * Only the first failing check adds an error, apart from the two-argument case, where the date
	 * and user are each validated.
	 */
	public MessageSet validate(User user, FunctionOperand operand,
			TerminalClause clause) 
	{
		final List<String> args = operand.getArgs();
		final MessageSet messages = new MessageSetImpl();
		
		if(!LicenseUtils.isValid())
		{
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if(!Helper.isValidUser(user, getFunctionName(), ao))
		{
			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");	
		}
		else if(!worklogService.isTimeTrackingEnabled())
		{
			messages.addErrorMessage("Time Tracking is not enabled for " + getFunctionName());
		}
		else if(args == null || args.isEmpty())
		{
			messages.addErrorMessage("Minimum date required for " + getFunctionName());
		}
		else if(args.size() > 2)
		{
			messages.addErrorMessage("No of arguments cannot be more than two for " + getFunctionName());
		}
		else if(args.size() == 1)
		{
			validateDate(args.get(0), messages);
		}
		else if(args.size() == 2)
		{
			validateDate(args.get(0), messages);
			validateUser(args.get(1), messages);
		}
		
		return messages;
	}


	/**
	 * The name must exist as a user; it is later compared verbatim with the worklog AUTHOR column.
	 */
	private void validateUser(String user, MessageSet messages) 
	{
		if(!UserUtils.userExists(user))
		{
			messages.addErrorMessage("Invalid User as 2nd argument in " + getFunctionName());
		}
		
	}


	/**
	 * Accepts whatever DateUtil.isValidateDate allows; the message lists the absolute and relative
	 * forms.
	 */
	private void validateDate(String date, MessageSet messages) 
	{
		if(!DateUtil.isValidateDate(date))
		{
			messages.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd " +
				"format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
		}
	}
}
