/*
 * Finds the issues that received a comment within a one-day window starting at a given date,
 * optionally only comments by a named user, and returns them to a JQL search as issue-id literals.
 * getValues checks the licence and the shared result cache, then parses the date argument,
 * resolves the optional user and calls getCommentedIssues. That method builds SQL over the action
 * and issue tables, restricted to the configured project ids when there are any, and reads the
 * matching ids. The ids are then filtered by the searcher's visibility and cached. validate checks
 * the licence, the caller's permission and each argument before the search runs.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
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
import org.ofbiz.core.entity.config.DatasourceInfo;

public class CommentedOnDateFunction extends AbstractJqlFunction {
	
	private final JqlIssueSupport issueSupport;
	private final JQLCacheManager jqlCacheManager;
	private final ActiveObjects ao;
	private static final String MSSQL = "mssql";

	public CommentedOnDateFunction(JqlIssueSupport issueSupport, JQLCacheManager jqlCacheManager,
			ActiveObjects ao) {
		this.issueSupport = issueSupport;
		this.jqlCacheManager = jqlCacheManager;
		this.ao = ao;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	public int getMinimumNumberOfExpectedArguments() {
		// The date is required; a second argument names the comment author.
		return 1;
	}

	@SuppressWarnings("unchecked")
	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if (LicenseUtils.isValid()) {
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)
				jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
			// A cached list is used only when caching is switched on for this function and an
			// entry exists for this searcher, operand and security-override flag.
			if (Helper.lookInCache(getFunctionName(), ao) && 
					cachedLiterals != null) {
				literals.addAll(cachedLiterals);
			} else {
		        try {
		            List<String> args = operand.getArgs();
		            List<Long> commentedIssues = new ArrayList<Long>();
		            List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
		            // One argument searches comments from any author, two add an author filter;
		            // with any other count the list stays empty, and that empty result is cached.
		            if (args.size() == 1) {
		            	Date date = DateUtil.getDate(args.get(0));
		                commentedIssues = getCommentedIssues(date, null, mappedProjects);
		            } else if (args.size() == 2) {
		            	Date date = DateUtil.getDate(args.get(0));
		            	// If the name resolves to null, getCommentedIssues treats it like the
		            	// one-argument form and does not filter by author.
		            	User user = UserUtils.getUser(args.get(1));
		                commentedIssues = getCommentedIssues(date, user, mappedProjects);
		            }
		    		for (Long commentedIssue : commentedIssues) {
		    			// Visibility is checked for the searcher, whoever wrote the comments.
		    			if (isValidIssue(commentedIssue, context.getUser())) {
		    				literals.add(new QueryLiteral(operand, commentedIssue));
		    			}
		    		}
		    		// This line is inside the try, so when the date cannot be parsed nothing is
		    		// cached, the trace is printed and an empty list is returned.
		    		jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
		        } catch (ParseException e) {
		        	e.printStackTrace();
		        }
			}
		}
		return literals;
	}
	
	/**
	 * Ensure that issue is valid as we will prefer those that certain user can see.
	 * @param id the issue id
	 * @param user the user who must be able to see the issue
	 * @return true if the issue is visible to the user
	 */
	private boolean isValidIssue(Long id, User user) {
		Issue issue = issueSupport.getIssue(id, user);
		if (issue == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * This will get issues commented on provided date, optionally only by provided user
	 * @param date the day of the comments
	 * @param user the comment author, or null for any author
	 * @param mappedProjects the projects to restrict the search to, all projects if empty
	 * @return the ids of the commented issues
	 */
	private List<Long> getCommentedIssues(Date date, User user, List<Long> mappedProjects) {
		List<Long> commentedIssues = new ArrayList<Long>();
		// The window runs from the parsed instant, inclusive, to one calendar day later,
		// exclusive. If the date has a time of day, the window starts at that time, not at
		// midnight.
		Date nextDay = DateUtils.addDays(date, 1);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer query = new StringBuffer();
		try {
			DatasourceInfo dsInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
		    conn = new DefaultOfBizConnectionFactory().getConnection();
		    String schema="";
		    if (MSSQL.equals(dsInfo.getFieldTypeName())) {
				 schema = dsInfo.getSchemaName() + ".";
			}
		    
		    if (mappedProjects.size() >0) {
		    	int cnt=0;
		    	StringBuffer projects = new StringBuffer("");
		    	for (Long mappedProject:mappedProjects) {
		    		projects.append(mappedProject);
		    		if (cnt < mappedProjects.size() -1) {
		    			projects.append(",");
		    			cnt++;
		    		}
		    	}
		    	// The bounds are written into the SQL as quoted Timestamp strings in the form
		    	// yyyy-mm-dd hh:mm:ss.f rather than bound as parameters. The project ids are
		    	// joined with commas as in the other branch.
		    	query.append("select distinct JI.ID from "+ schema + "jiraaction JA inner join "+schema+"jiraissue JI on " +
						"JA.ISSUEID = JI.ID where JA.created >= '"+new Timestamp(date.getTime()) + "' and JA.created < '" + new Timestamp(nextDay.getTime()) + "' and JA.ACTIONTYPE = 'comment' "
						+ "and JI.PROJECT IN ("+projects.toString()+")");
				
			} else {
				query.append("select distinct JI.ID from "+ schema + "jiraaction JA inner join "+schema+"jiraissue JI on " +
						"JA.ISSUEID = JI.ID where JA.created >= '"+new Timestamp(date.getTime()) + "' and JA.created < '" + new Timestamp(nextDay.getTime()) + "' and JA.ACTIONTYPE = 'comment'");
				
			}
		    // The author condition is appended after every other condition, so when present it is
		    // always parameter 1 and no other parameters exist.
		    if (user != null) {
		    	query.append(" and JA.AUTHOR = ?");
		    }
		    // A scrollable result set is needed because reading starts with rs.first().
		    stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		    if (user != null) {
		    	// Must match the append above: a placeholder without a bound value, or a value
		    	// without a placeholder, would make the statement fail.
		    	stmt.setString(1, user.getName());
		    }
	    	stmt.execute();
	    	rs = stmt.getResultSet();
	    	boolean has_data = rs.first();
	    	while (has_data) {
	    		commentedIssues.add(rs.getLong(1));
	    		has_data = rs.next();
	    	}
		} catch (Exception e) {
			// Database failures become unchecked exceptions that abort the search; only the
			// date-parse failure in getValues is swallowed.
			throw new RuntimeException(e);
		} finally {
			// Closed in reverse order of opening, each in its own try, so a failure closing one
			// does not prevent closing the rest.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return commentedIssues;
	}

	public MessageSet validate(User remoteUser, FunctionOperand operand, TerminalClause clause) {
		MessageSet messages = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
		     messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		 } else {
    		if (!Helper.isValidUser(remoteUser, getFunctionName(), ao)) {
    			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    			return messages;
    		}
        	// Counts above two are rejected here; a count of zero adds no message in this method.
        	if (operand.getArgs().size() > 2) {
        		messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
        	} else if(operand.getArgs().size() == 1){
        		String date = operand.getArgs().get(0);
                validateDate(date, messages);
        	} else if(operand.getArgs().size() == 2){
        		String date = operand.getArgs().get(0);
                validateDate(date, messages);
        		String user = operand.getArgs().get(1);
                // Only the second argument is checked as a user name; the first must parse as a
                // date.
                if (!UserUtils.userExists(user)){
                	messages.addErrorMessage("Invalid User:" + user +" in " + getFunctionName());
                }
        	}
		 }
        return messages;
		
	}
	/**
	 * Adds one error message when DateUtil rejects the text; accepted forms are absolute dates or
	 * the relative units listed in the message.
	 */
	private void validateDate(String date, MessageSet messages) {
		if (!DateUtil.isValidateDate(date)) {
    		messages.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
    	} 
	}
}
