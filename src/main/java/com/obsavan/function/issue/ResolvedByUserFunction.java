/*
 * Implements a JQL function that returns ids of issues resolved by a given user, or by the
 * searching user when no argument is given. getValues checks the shared cache, resolves the user
 * and searches all issues the searcher can see. For each issue it loads that user's change groups
 * and their resolution change items. An item whose old value and old text are both null marks a
 * resolution set from empty. Results are cached per user, operand and security-override flag;
 * validate checks licence, at most one argument, and that a named user exists.
 */
package com.obsavan.function.issue;

import com.atlassian.core.user.UserUtils;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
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
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/**
 * Looks up for issue that have been Resolved by the particular user 
 *
 */
public class ResolvedByUserFunction extends AbstractJqlFunction
{
	private final OfBizDelegator ofBizDelegator;
	private final SearchService searchService;
	private final JQLCacheManager jqlCacheManager;
	
	public ResolvedByUserFunction(OfBizDelegator ofBizDelegator, SearchService searchService, JQLCacheManager jqlCacheManager)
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
		// Zero arguments means the searching user; one names the resolver, and validate rejects
		// more.
		return 0;
	}

	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if(LicenseUtils.isValid())
		{
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
			// Cached lists are ignored when the cache-delay property is "0", though results are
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
					// An unknown name throws EntityNotFoundException from UserUtils.getUser,
					// caught below, so an empty list is returned uncached.
					if(operand.getArgs().size() == 1)
						user = UserUtils.getUser(operand.getArgs().get(0));
					// The search runs as the searching user, so only issues that user can see are
					// checked. An anonymous searcher who names no resolver has resolved nothing.
					List<Issue> issues = (user == null) ? new ArrayList<Issue>() : getAllIssues(context.getUser());
					for(Issue issue : issues)
					{
						// One query per issue for the user's change groups; issues the user never
						// changed are skipped.
						List<GenericValue> changeGroups = ofBizDelegator.findByAnd("ChangeGroup", EasyMap.build("issue", issue.getId(), "author", user.getName()));
						if(changeGroups.size() > 0)
						{
							EntityConditionList list1 = null;
							List<Long> ids = getIds(changeGroups);
							// More than 1000 ids go through DBUtil.getInConditionList; fewer
							// become one IN expression.
							if(ids.size() > 1000)
							{
								list1 = DBUtil.getInConditionList("group", ids);
							}
							else
							{	
								EntityExpr expr1 = new EntityExpr("group", EntityOperator.IN, ids);
								list1 = new EntityConditionList(UtilMisc.toList(expr1),EntityOperator.AND);
							}	
							EntityExpr expr2 = new EntityExpr("fieldtype", EntityOperator.EQUALS, "jira");
							// Keeps only system-field items whose field is resolution.
							EntityExpr expr3 = new EntityExpr("field", EntityOperator.EQUALS, "resolution");
							EntityConditionList list2 = new EntityConditionList(UtilMisc.toList(expr2, expr3),EntityOperator.AND);
							EntityConditionList list = new EntityConditionList(UtilMisc.toList(list1, list2),EntityOperator.AND);
							final OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition("ChangeItem", list, null, UtilMisc.toList("oldvalue", "oldstring"), null, new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true));
							List<GenericValue> changeItems = iterator.getCompleteList();
							iterator.close();
							for(GenericValue changeItem : changeItems)
							{
								// Both old fields null means the resolution went from unset to
								// set; clearing a resolution keeps a non-null old value and is
								// skipped. The break adds an issue once even if this user resolved
								// it several times.
								if(changeItem.getString("oldvalue") == null && changeItem.getString("oldstring") == null)
								{
									literals.add(new QueryLiteral(operand, issue.getId()));
									break;
								}	
							}	
						}	
					}
					jqlCacheManager.addToCache(cacheKey, literals);
				}
				catch (SearchException e)
				{
					// The search failed before any issue was checked; the query fails and
					// nothing is cached.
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
	 * Gathers change group ids in query order for the IN condition.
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
	 * issueType is not empty, searched as the given user with an unlimited pager, loads every
	 * matching issue at once.
	 */
	private List<Issue> getAllIssues(User user) throws SearchException
	{
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().issueType().isNotEmpty();
		Query query = builder.buildQuery();
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
		
	}

	public MessageSet validate(final User remoteUser, final FunctionOperand operand, final TerminalClause terminalClause)
	{
		
		MessageSet messages = new MessageSetImpl();
		if(!LicenseUtils.isValid())
		{	
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}	
		else
		{	
			// Zero arguments needs no further check; one must name an existing user.
			if(operand.getArgs().size() > 1)
			{
				messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName()); 
			}	
			else if(operand.getArgs().size() == 1)
			{
				String user = operand.getArgs().get(0);
				if(!UserUtils.existsUser(user))
				{
					messages.addErrorMessage("Invalid User:" + user + " in " +  getFunctionName()); 
				}	
			}	
		}
		return messages;
	}

}
