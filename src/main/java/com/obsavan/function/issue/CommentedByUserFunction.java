/*
 * Finds the issues that carry at least one comment by a given user and returns them to a JQL
 * search as issue-id literals, or the searcher's own comments when no user is named. getValues
 * first checks the licence, then tries the shared result cache and only on a miss calls
 * getCommentedIssues. That method queries the action and issue tables directly over a JDBC
 * connection, optionally limited to the configured project ids. Each id found is then kept only if
 * the searcher can see that issue, and the result is cached. validate applies the same licence
 * check, plus a per-user permission check and an argument check, before the search runs.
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
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class CommentedByUserFunction extends AbstractJqlFunction{

	private final JqlIssueSupport issueSupport;
	private final JQLCacheManager jqlCacheManager;
	private final ActiveObjects ao;
	/**
	 * Compared with the datasource's field type name; only for this database type are table names
	 * prefixed with the schema name.
	 */
	private static final String MSSQL = "mssql";
	
	public CommentedByUserFunction(JqlIssueSupport issueSupport, 
			JQLCacheManager jqlCacheManager, ActiveObjects ao) {
		this.issueSupport = issueSupport;
		this.jqlCacheManager = jqlCacheManager;
		this.ao = ao;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// With no argument the author is the searcher; validate rejects two or more arguments and
		// any name that is not an existing user.
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<QueryLiteral> getValues(QueryCreationContext context,
			FunctionOperand operand, TerminalClause clause) {
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if (LicenseUtils.isValid()) {
			// The key combines the searcher, the operand with its arguments, and the
			// security-override flag, so each searcher and argument list gets its own cached
			// result.
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)
				jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
			// Both conditions must hold: caching must be switched on for this function and an
			// entry must exist; otherwise the list is rebuilt from the database.
			if (Helper.lookInCache(getFunctionName(), ao) && 
					cachedLiterals != null) {
				literals.addAll(cachedLiterals);
			} else {
				User user = context.getUser();
		        if (operand.getArgs().size() == 1) {
		        	user = UserUtils.getUser(operand.getArgs().get(0));
		        }
		        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
				// An anonymous searcher who names no user has no comments of their own.
				List<Long> commentedIssues = (user == null) ? new ArrayList<Long>() : getCommentedIssues(user, mappedProjects);
		        
		    	for (Long commentedIssue : commentedIssues) {
		    		// Visibility is checked for the searcher, not for the named author, so issues
		    		// the author commented on but the searcher cannot see are dropped.
		    		if (isValidIssue(commentedIssue, context.getUser())) {
		    			literals.add(new QueryLiteral(operand, commentedIssue));
		    		}
		    	}
		    	// Stored even when empty, and stored whether or not cache lookups are switched on
		    	// for this function.
		    	jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
				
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
	 * This will get issues commented by provided user
	 * @param user the comment author
	 * @param mappedProjects the projects to restrict the search to, all projects if empty
	 * @return the ids of the commented issues
	 */
	private List<Long> getCommentedIssues(User user, List<Long> mappedProjects) {
		List<Long> commentedIssues = new ArrayList<Long>();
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
		    	// The project ids are joined with commas and written into the IN list, for example
		    	// ids 10000 and 10001 give "10000,10001"; the comma is skipped after the last id
		    	// because cnt stops at size minus one. Only the author name is bound as a
		    	// parameter.
		    	query.append("select distinct JI.ID from "+ schema + "jiraaction JA inner join "+schema+"jiraissue JI on " +
						"JA.ISSUEID = JI.ID where JA.AUTHOR = ? and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN ("+projects.toString()+")");
				
			} else {
				query.append("select distinct JI.ID from "+ schema + "jiraaction JA inner join "+schema+"jiraissue JI on " +
						"JA.ISSUEID = JI.ID where JA.AUTHOR = ? and JA.ACTIONTYPE = 'comment'");
				
			}
		    // A scrollable result set is requested because the loop below starts with rs.first(),
		    // which a forward-only result set would reject.
		    stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		    stmt.setString(1, user.getName());
	    	stmt.execute();
	    	rs = stmt.getResultSet();
	    	// first() returns false for an empty result, so no ids are added and an empty list is
	    	// returned.
	    	boolean has_data = rs.first();
	    	while (has_data) {
	    		commentedIssues.add(rs.getLong(1));
	    		has_data = rs.next();
	    	}
		} catch (Exception e) {
			// Any failure, from getting the connection to reading rows, reaches the JQL search as
			// an unchecked exception.
			throw new RuntimeException(e);
		} finally {
			// Each resource is closed in reverse order of opening, and each close has its own try,
			// so a failing close is printed and does not stop the others.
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
	

	@Override
	public MessageSet validate(User remoteUser, FunctionOperand operand,
			TerminalClause clause) {
		MessageSet messages = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
		     messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		 } else {
    		if (!Helper.isValidUser(remoteUser, getFunctionName(), ao)) {
    			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    			return messages;
    		}
        	if (operand.getArgs().size() > 1) {
        		messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
        	} else if(operand.getArgs().size() == 1){
        		String user = operand.getArgs().get(0);
                if (!UserUtils.userExists(user)){
                	messages.addErrorMessage("Invalid User:" + user +" in " + getFunctionName());
                }
        	}
		 }
        return messages;
		
	}
}
