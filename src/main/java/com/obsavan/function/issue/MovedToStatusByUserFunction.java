/*
 * Implements a JQL function that returns ids of issues in which a given user changed the status
 * field to a named status. When only a status is given, that user is the searching user. getValues
 * checks the cache, resolves status and author, then searches every issue the searcher can see.
 * For each issue it loads the author's change groups and their status change items, and compares
 * each item's new status name with the argument. The result is cached per user, operand and
 * security-override flag; validate checks licence, argument count and that status and user exist.
 */
package com.obsavan.function.issue;

import com.atlassian.core.user.UserUtils;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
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
import com.obsavan.util.DBUtil;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.user.EntityNotFoundException;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class MovedToStatusByUserFunction extends AbstractJqlFunction
{
	private final OfBizDelegator ofBizDelegator;
	private final SearchService searchService;
	private final JQLCacheManager jqlCacheManager;
	
	public MovedToStatusByUserFunction(OfBizDelegator ofBizDelegator, SearchService searchService, JQLCacheManager jqlCacheManager)
	{
		this.ofBizDelegator = ofBizDelegator;
		this.searchService = searchService;
		this.jqlCacheManager = jqlCacheManager;
	}

	@Override
	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}

	public int getMinimumNumberOfExpectedArguments()
	{
		// Status alone; an optional second argument names the author, and validate rejects more
		// than two.
		return 1;
	}

	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if(LicenseUtils.isValid())
		{
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
			// Cached lists are ignored when the cache-delay property is "0", but fresh results are
			// still stored.
			if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null)
			{	
				literals.addAll(cachedLiterals);
			}
			else	
			{
				try
				{
					User user = context.getUser();
					List<String> args = operand.getArgs();
					String status = null;
					// With three or more arguments status stays null, which isValidStatus never
					// matches, so an empty list is cached.
					if(args.size() == 1)
					{	
						status = args.get(0);
					}
					else if (args.size() == 2)
					{
						status = args.get(0);
						// An unknown name makes UserUtils.getUser throw EntityNotFoundException,
						// caught below, so an empty list is returned and nothing is cached.
						user = UserUtils.getUser(args.get(1));
					}	
					// An unknown status, or an anonymous searcher who names no author, leaves the
					// list empty, and that empty list is still cached.
					if(isValidStatus(status) && user != null)
					{
						// Issues come from the searcher's view while change groups match the
						// resolved author, so a named author's changes count only on issues the
						// searcher can see.
						List<Issue> issues = getAllIssues(context.getUser());
						for(Issue issue : issues)
						{
							// One query per issue for all change groups this author made on it;
							// issues without any are skipped.
							List<GenericValue> changeGroups = ofBizDelegator.findByAnd("ChangeGroup", EasyMap.build("issue", issue.getId(), "author", user.getName()));
							if(changeGroups.size() > 0)
							{
								EntityConditionList list1 = null;
								List<Long> ids = getIds(changeGroups);
								// More than 1000 group ids go through DBUtil.getInConditionList;
								// smaller lists become a single IN expression.
								if(ids.size() > 1000)
								{
									list1 = DBUtil.getInConditionList("group", ids);
								}
								else
								{	
									EntityExpr expr1 = new EntityExpr("group", EntityOperator.IN, ids);
									list1 = new EntityConditionList(UtilMisc.toList(expr1),EntityOperator.AND);
								}	
								// Keeps only system-field items whose field is status.
								EntityExpr expr2 = new EntityExpr("fieldtype", EntityOperator.EQUALS, "jira");
								EntityExpr expr3 = new EntityExpr("field", EntityOperator.EQUALS, "status");
								EntityConditionList list2 = new EntityConditionList(UtilMisc.toList(expr2, expr3),EntityOperator.AND);
								EntityConditionList list = new EntityConditionList(UtilMisc.toList(list1, list2),EntityOperator.AND);
								// Only newstring, the status name after each change, is fetched.
								final OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition("ChangeItem", list, null, UtilMisc.toList("newstring"), null, new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true));
								List<GenericValue> changeItems = iterator.getCompleteList();
								iterator.close();
								for(GenericValue changeItem : changeItems)
								{
									// Exact, case-sensitive name match; the break adds the issue
									// once even if the author moved it to this status several
									// times.
									if(status.equals(changeItem.getString("newstring")))
									{
										literals.add(new QueryLiteral(operand, issue.getId()));
										break;
									}
								}
								
							}	
						}
					}	
					jqlCacheManager.addToCache(cacheKey, literals);
				}
				catch (SearchException e)
				{
					// The search fails before any issue is checked; the query fails and nothing
					// is cached.
					throw new RuntimeException(e);
				}
				catch (EntityNotFoundException e)
				{
					//Ignore
				}
			}	
		}	
		return literals;

	}
	
	/**
	 * Collects each change group id, in query order, for the IN condition.
	 */
	private List<Long> getIds(List<GenericValue> changeGroups)
	{
		List<Long> ids = new ArrayList<Long>();
		for(GenericValue changeGroup : changeGroups)
		{
			ids.add(changeGroup.getLong("id"));
		}
		return ids;
	}

	/**
	 * Searches issueType is not empty as the given user with an unlimited pager, so every matching
	 * issue is loaded into one list.
	 */
	private List<Issue> getAllIssues(User user) throws SearchException
	{
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().issueType().isNotEmpty();
		Query query = builder.buildQuery();
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
		
	}

	/**
	 * Reports the licence error alone, else checks count first, and with two arguments reports a
	 * bad status and a bad user separately.
	 */
	public MessageSet validate(final User remoteUser, final FunctionOperand operand, final TerminalClause terminalClause)
	{
		
		MessageSet messages = new MessageSetImpl();
		if(!LicenseUtils.isValid())
		{	
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}	
		else
		{	
			List<String> args = operand.getArgs();
			if(args.size() < 1)
			{
				messages.addErrorMessage("Atleast Status required for " + getFunctionName()); 
			}
			else if(args.size() > 2)
			{
				messages.addErrorMessage("Cannot have more than two arguments in " + getFunctionName()); 
			}
			else if(args.size() == 1)
			{
				String status = args.get(0);
				if(!isValidStatus(status))
				{
					messages.addErrorMessage("Invalid Status:" + status + " in " +  getFunctionName()); 
				}
			}	
			else if(args.size() == 2)
			{
				String status = args.get(0);
				String user = args.get(1);
				if(!isValidStatus(status))
				{
					messages.addErrorMessage("Invalid Status:" + status + " in " +  getFunctionName()); 
				}
				if(!UserUtils.existsUser(user))
				{
					messages.addErrorMessage("Invalid User:" + user + " in " +  getFunctionName()); 
				}	
			}	
		}
		return messages;
	}

	/**
	 * Scans every status and compares names exactly, so null or a differently cased name is
	 * invalid.
	 */
	private boolean isValidStatus(String status)
	{
		Collection<Status> statusObjects = ComponentManager.getInstance().getConstantsManager().getStatusObjects();
		boolean validStatus = false;
		for(Status statusObj : statusObjects)
		{
			if(statusObj.getName().equals(status))
			{
				validStatus = true;
				break;
			}
		}	
		return validStatus;
	}

}
