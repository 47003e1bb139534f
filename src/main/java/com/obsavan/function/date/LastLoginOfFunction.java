/*
 * JQL date function that, given one username, returns the previous login time LoginService has
 * recorded for that user, for use in date comparisons. Results are cached per user, operand and
 * security flag. An unknown user, a wrong argument count or no recorded time gives an empty list.
 * validate checks license, permission, argument count and that the user exists.
 */
package com.obsavan.function.date;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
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

import java.util.LinkedList;
import java.util.List;

/**
 * For a given username, it tries to retrieve the last login time of that user and the result can be used
 * in other date related JQLs like "before" or "after".
 */
public class LastLoginOfFunction extends AbstractJqlFunction
{
	private final ActiveObjects ao;
	private final JQLCacheManager jqlCacheManager;
	private final LoginService loginService;

	public LastLoginOfFunction(ActiveObjects ao, JQLCacheManager jqlCacheManager, LoginService loginService)
	{
		this.jqlCacheManager = jqlCacheManager;
		this.loginService = loginService;
		this.ao=ao;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getDataType()
	 */
	public JiraDataType getDataType()
	{
		return JiraDataTypes.DATE;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getMinimumNumberOfExpectedArguments()
	 */
	public int getMinimumNumberOfExpectedArguments()
	{
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getValues(com.atlassian.jira.jql.query.QueryCreationContext, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		// An invalid license yields an empty list without touching the cache.
		if(LicenseUtils.isValid())
		{
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)jqlCacheManager.getElementFromCache(cacheKey,this.getFunctionName(),ao);
			// Computes the value when caching is off for this function or on a miss.
			if (!Helper.lookInCache(this.getFunctionName(),ao) || cachedLiterals == null)
			{
				User user = null;
				// Any count other than one leaves user null, so no literal is added.
				if (operand.getArgs().size() == 1)
				{
					user = UserUtils.getUser(operand.getArgs().get(0));
				}
				// Check if user present
				if (user != null)
				{
					LoginInfo loginInfo = loginService.getLoginInfo(user.getName());
					//Get the last login time
					Long previousLoginTime = loginInfo.getPreviousLoginTime();
					if (previousLoginTime != null)
					{
						// The raw Long from LoginService becomes the single date literal.
						literals.add(new QueryLiteral(operand, previousLoginTime));
					}
				}
				// Empty results are cached too, so a user who logs in later keeps the empty answer
				// while the entry lives and lookInCache is on.
				jqlCacheManager.addToCache(cacheKey, literals,this.getFunctionName(),ao);
			}
			else
			{
				// Copied so the caller's list is separate from the cached one.
				literals.addAll(cachedLiterals);
			}
		}
		return literals;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.jql.function.JqlFunction#validate(com.atlassian.crowd.embedded.api.User, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	public MessageSet validate(User remoteUser, FunctionOperand operand, TerminalClause clause)
	{
		MessageSet messages = new MessageSetImpl();
		if (!LicenseUtils.isValid())
		{
			// Falls through to the final return, carrying just this error.
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else
		{
			if(!Helper.isValidUser(remoteUser,this.getFunctionName(),ao))
			{
				messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
				// Returned early so argument checks are skipped for callers without permission.
				return messages;
			}
			// Replaces the empty set built above with the argument-count result.
			messages = validateNumberOfArgs(operand,1);
			if(!messages.hasAnyErrors())
			{
				String user = operand.getArgs().get(0);
				// A name with no existing user is reported along with the function name.
				if (!UserUtils.userExists(user))
				{
					messages.addErrorMessage("Invalid User:"+user+ " in " + this.getFunctionName());
				}
			}
		}
		return messages;
	}
}
