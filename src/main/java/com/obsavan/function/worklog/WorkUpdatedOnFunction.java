/*
 * Answers a JQL function that matches issues with a worklog updated during the day starting at a
 * given date, optionally only worklogs by one author. validate runs first and stops at the first
 * failed check among licence, caller permission, time tracking and argument count; then it checks
 * the date and, if given, the user. getValues rechecks the licence and returns a cached literal
 * list when caching is on for this function and an entry exists. Otherwise it runs SQL through
 * getWorkLoggedIssues, keeps only ids the searcher can load through isValidIssue, and caches the
 * resulting list.
 */
package com.obsavan.function.worklog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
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

public class WorkUpdatedOnFunction extends AbstractJqlFunction {
	private static final String MSSQL = "mssql";
	private final Logger log = Logger.getLogger(WorkUpdatedOnFunction.class);

    private final WorklogService worklogService;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    private final JqlIssueSupport issueSupport;

    public WorkUpdatedOnFunction(WorklogService worklogService, ActiveObjects ao, JQLCacheManager jqlCacheManager, JqlIssueSupport issueSupport) {
        super();
        this.worklogService = worklogService;
        this.ao = ao;
        this.jqlCacheManager = jqlCacheManager;
        this.issueSupport = issueSupport;
    }

    // Return the type of value (ie Issue) that we are returning.
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    // workUpdatedOn(date) takes at least one argument
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    // Return a list of the query literals (issues ids) that match the function args (date)
    public List<QueryLiteral> getValues(final QueryCreationContext context, final FunctionOperand operand, final TerminalClause terminalClause) {
        List<String> args = operand.getArgs();
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid()) {
	        // The key is built from the searcher, the operand with its arguments and the
	        // security-override flag.
	        JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
	        List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);

	        // A cached list is used only while caching is enabled for this function; otherwise any
	        // cached entry is ignored, and the list is rebuilt and stored again.
	        if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
	            literals.addAll(cachedLiterals);
	        } else {
	            try {
		        	// A date that fails to parse jumps to the catch below and leaves the list
		        	// empty; that empty list is still cached at the end.
		        	Date date = DateUtil.getDate(args.get(0));
		        	User user = context.getUser();
		        	// Ids of the projects configured for this function; an empty list adds no
		        	// project restriction to the SQL.
		        	List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);

		        	List<Long> workLoggedIssues = new ArrayList<Long>();
		        	// One argument matches any author; two pass the second as the author name.
		        	// Other counts leave the id list empty, and validate already rejects them.
		        	if (args.size() == 1) {
		        		workLoggedIssues = getWorkLoggedIssues(date, null, mappedProjects);
		        	} else if (args.size() == 2){
		        		String userName = args.get(1);
		        		workLoggedIssues = getWorkLoggedIssues(date, userName, mappedProjects);
		        	}

		        	for (Long workLoggedIssue : workLoggedIssues) {
		             	// This will exclude all the issues which are related to not accessible projects for a user.
		        		if (isValidIssue(workLoggedIssue, user)) {
		        			literals.add(new QueryLiteral(operand, workLoggedIssue));
		        		}
		             }
		        } catch (ParseException e) {
		        }

	            // The list is stored even when empty, so a later identical search with caching on
	            // returns it without querying the database.
	            jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
	        }
        }

        return literals;
    }

    /**
     * Returns distinct issue ids. The list is empty if nothing matches; a failed query fails the
     * search.
     */
    @SuppressWarnings("deprecation")
	private List<Long> getWorkLoggedIssues(Date date, String user, List<Long> mappedProjects) {
    	List<Long> workLoggedIssues = new ArrayList<Long>();
    	// The window is half-open: a start at 00:00 covers updates from 00:00 up to, but not
    	// including, 00:00 the next day.
    	Date end = DateUtils.addDays(date, 1);

		Connection connection = null;
		PreparedStatement statement = null;
		DatasourceInfo datasourceInfo;
		ResultSet resultSet = null;
		try {
        	// Two factory instances are created: the datasource info decides the schema prefix,
        	// and the connection runs the query.
        	datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
        	connection = new DefaultOfBizConnectionFactory().getConnection();

	        String schema = "";
	        // Table names are qualified with the configured schema only for an mssql field type;
	        // schema dbo, for example, gives dbo.worklog.
	        if (MSSQL.equals(datasourceInfo.getFieldTypeName())) {
	        	schema = datasourceInfo.getSchemaName() + ".";
	        }

	        StringBuffer query = new StringBuffer();

	        // Issues having a worklog updated within the given day
	        query.append("select distinct JI.ID from " + schema
			            + "worklog WL inner join " + schema + "jiraissue JI on WL.ISSUEID = JI.ID"
			            + " where WL.UPDATED >= '" + new Timestamp(date.getTime())
			            + "' and WL.UPDATED < '" + new Timestamp(end.getTime()) + "'");

	        if (user != null) {
	        	// The author is the only bound parameter, so it is always index 1 in the setString
	        	// call below.
	        	query.append(" and WL.AUTHOR = ?");
	        }

	        // IN clause to restrict the issues to the mapped projects
	        if (mappedProjects.size() != 0) {
	        	// The counter adds a comma after every id but the last; ids 10, 20 and 30 give
	        	// JI.PROJECT IN (10,20,30).
	        	int cnt = 0;
	        	StringBuffer projects = new StringBuffer("");
	        	for (Long mappedProject : mappedProjects) {
	        		projects.append(mappedProject);
	        		if (cnt < (mappedProjects.size() - 1)) {
	        			projects.append(",");
	        			cnt++;
	        		}
	        	}
	        	query.append(" and JI.PROJECT IN (" + projects.toString() + ")");
	        }

	        // A scrollable result set is requested because the loop below starts with first(),
	        // which JDBC rejects on a forward-only set.
	        statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
	                ResultSet.CONCUR_READ_ONLY);
	        if (user != null) {
	        	statement.setString(1, user);
	        }
			statement.execute();
			resultSet = statement.getResultSet();
			// first() returns false on an empty result, so no ids are added; distinct in the SQL
			// keeps each issue once.
			for (boolean has_data = resultSet.first();has_data;has_data = resultSet.next()) {
                workLoggedIssues.add(resultSet.getLong(1));
            }
        } catch (Exception e) {
        	// Any failure fails the search, so no partial id list is returned or cached.
        	throw new RuntimeException(e);
		} finally {
			// Closing runs in the order result set, statement, connection. Each close failure is
			// only printed, so the later closes still run and any exception thrown from the try
			// still propagates.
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

		return workLoggedIssues;
	}

	/**
	 * Loads the issue as the given user; a null result leaves the id out of the search results.
	 */
	private boolean isValidIssue(Long id, User user) {
		Issue issue = issueSupport.getIssue(id, user);
    	if (issue != null) {
    		return true;
    	} else {
    		return false;
    	}
	}

	// validation
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
    	// Checks stop at the first failure, so at most one message is added. The exception is two
    	// arguments, where both a date error and a user error can appear.
    	List<String> args = operand.getArgs();
    	MessageSet messages = new MessageSetImpl();

    	if (!LicenseUtils.isValid()) {
        	messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
	    } else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
        	messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (!worklogService.isTimeTrackingEnabled()) {
			messages.addErrorMessage("Time Tracking is not enabled for " + getFunctionName());
    	} else if (args == null || args.isEmpty()) {
    		messages.addErrorMessage("Minimum date required for " + getFunctionName());
    	} else if (args.size() > 2) {
			messages.addErrorMessage("No of arguments cannot be more than two for " + getFunctionName());
    	} else if (args.size() == 1) {
    		validateDate(args.get(0), messages);
    	} else if (args.size() == 2) {
    		validateDate(args.get(0), messages);
    		validateUser(args.get(1), messages);
    	}

    	return messages;
    }

	private void validateUser(String user, MessageSet messages) {
		// The second argument must name an existing user; it is then matched against the worklog
		// author in SQL.
		if (!UserUtils.userExists(user)) {
			messages.addErrorMessage("Invalid User as 2nd argument in " + getFunctionName());
		}

	}

	private void validateDate(String date, MessageSet messages) {
		// Only the format is checked here; getValues parses the same string separately with
		// DateUtil.getDate.
		if (!DateUtil.isValidateDate(date)) {
			messages.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
		}
	}
}
