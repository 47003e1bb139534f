/*
 * Implements a JQL function that takes a custom field (by id or name), a comparison operator and a
 * number, and returns the ids of issues whose stored numeric value for that field satisfies the
 * comparison. validate checks the three arguments before any search. getValues then resolves the
 * field and asks getValidIssues for matching CustomFieldValue rows. It keeps only issues the
 * searching user can get through JqlIssueSupport and stores the list in the shared
 * JQLCacheManager. Without a valid licence, validate reports an error and getValues returns an
 * empty list.
 */
package com.obsavan.function.issue;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.PropertyUtil;
import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NumberUtils;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class HasNumberValueFunction extends AbstractJqlFunction
{
	/**
	 * Injected collaborators: the field manager serves both getValues and validate, and the
	 * delegator runs the raw CustomFieldValue query.
	 */
	private final CustomFieldManager customFieldManager;
	private final JQLCacheManager jqlCacheManager;
	private final JqlIssueSupport issueSupport;
	private final OfBizDelegator ofBizDelegator;
	
	public HasNumberValueFunction(CustomFieldManager customFieldManager, JQLCacheManager jqlCacheManager, JqlIssueSupport issueSupport, OfBizDelegator ofBizDelegator)
	{
		this.customFieldManager = customFieldManager;
		this.jqlCacheManager = jqlCacheManager;
		this.issueSupport = issueSupport;
		this.ofBizDelegator = ofBizDelegator;
	}

	/**
	 * Exactly the operators getValidIssues turns into entity comparisons; validateOperator checks
	 * against this array, so the two must list the same symbols.
	 */
	private static final String[] validOperators = new String[] { "<", "<=", "=", "!=", ">", ">=" };
	
	@Override
	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}

	public int getMinimumNumberOfExpectedArguments()
	{
		// Field, operator and number; validate also requires exactly three through
		// validateNumberOfArgs(operand, 3).
		return 3;
	}

	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		List<String> args = operand.getArgs();
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if(LicenseUtils.isValid())
		{
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
			// A cached list is reused only when the cache-delay property is not "0". With "0",
			// every call recomputes, though the result is still written to the cache below.
			if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null)
			{	
				literals.addAll(cachedLiterals);
			}
			else	
			{
				// Any other argument count returns an empty list and writes nothing to the cache.
				if(args.size() == 3)
				{
					String field = args.get(0);
					String operator = args.get(1);
					// Parsed without a guard; validateNumber has already rejected text Double
					// cannot read, e.g. "5" becomes 5.0.
					Double value = new Double(args.get(2));
					CustomField cf = null;
					// A numeric first argument such as "10010" is taken as a field id; anything
					// else is a name, and validate has already rejected names shared by several
					// fields.
					if(NumberUtils.isNumber(field))
					{
						cf = customFieldManager.getCustomFieldObject(new Long(field));
					}
					else
					{
						cf = customFieldManager.getCustomFieldObjectByName(field);
					}
					// An unknown field gives an empty list and skips the cache write.
					if(cf != null)
					{
						List<GenericValue> validIssues = getValidIssues(cf.getIdAsLong(), operator, value);
						for(GenericValue validIssue : validIssues)
						{
							// The raw query ignores permissions, so each candidate is kept only if
							// getIssue returns it for the searching user.
							if(isValidIssue(validIssue.getLong("issue"), context.getUser()))
							{
								literals.add(new QueryLiteral(operand, validIssue.getLong("issue")));
							}
						}
						// The key holds user and security-override flag because the permission
						// filter above makes this list user specific.
						jqlCacheManager.addToCache(cacheKey, literals);
					}
				}
			}
		}	
		return literals;
	}

	private boolean isValidIssue(Long id, User user)
	{
		return issueSupport.getIssue(id, user) != null;
	}

	/**
	 * Builds customfield = id AND numbervalue <op> value, e.g. (10010, ">=", 5.0) selects values
	 * of at least 5, and fetches only the issue column. The last true in EntityFindOptions
	 * requests distinct rows, so an issue appears once. The whole list is read before the iterator
	 * is closed.
	 */
	private List<GenericValue> getValidIssues(Long id, String operator, Double value)
	{
		EntityExpr expr1 = new EntityExpr("customfield", EntityOperator.EQUALS, id);
		EntityExpr expr2 = null;
		if (operator.equals("="))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.EQUALS, value);
		}
		else if (operator.equals("!="))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.NOT_EQUAL, value);
		}
		else if (operator.equals("<"))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.LESS_THAN, value);
		}
		else if (operator.equals("<="))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.LESS_THAN_EQUAL_TO, value);
		}
		else if (operator.equals(">"))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.GREATER_THAN, value);
		}
		else if (operator.equals(">="))
		{
			expr2 = new EntityExpr("numbervalue", EntityOperator.GREATER_THAN_EQUAL_TO, value);
		}

		EntityConditionList list = new EntityConditionList(UtilMisc.toList(expr1, expr2), EntityOperator.AND);
		final OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition("CustomFieldValue", list, null, UtilMisc.toList("issue"), null, new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true));
		List<GenericValue> links = iterator.getCompleteList();
		iterator.close();
		return links;
	}

	/**
	 * Argument checks run only when the licence is valid and the count is three, and each failing
	 * argument adds its own message.
	 */
	public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause terminalClause)
	{
		List<String> args = operand.getArgs();
		MessageSet messages = new MessageSetImpl();
		if (!LicenseUtils.isValid())
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		else
		{
			messages = validateNumberOfArgs(operand, 3);
			if(!messages.hasAnyErrors())
			{
				validateCF(args.get(0), messages);
				validateOperator(args.get(1), messages);
				validateNumber(args.get(2), messages);
			}	
		}		
		return messages;
		
	}
	
	/**
	 * Resolves the field as getValues does, then requires a number type. NumberCFType passes
	 * directly. Any other type passes only if converting "2" yields a Double, and a conversion
	 * that throws counts as not numeric.
	 */
	private void validateCF(String field, MessageSet messages)
	{
		CustomField cf = null;
		if(NumberUtils.isNumber(field))
		{
			cf = customFieldManager.getCustomFieldObject(new Long(field));
			if(cf == null)
			{
				messages.addErrorMessage("No custom field exist with ID:" + field + " for " + getFunctionName()); 
			}
		}
		else
		{
			Collection<CustomField> fields = customFieldManager.getCustomFieldObjectsByName(field);
			// Only a unique name resolves, because getValues looks the field up by a single name.
			if(fields == null || fields.isEmpty())
			{
				messages.addErrorMessage("No custom field exist with Name:" + field + " for " + getFunctionName()); 
			}
			else if(fields.size() > 1)
			{
				messages.addErrorMessage("Multiple custom fields exist with Name:" + field + " for " + getFunctionName() + ". Use ID instead!"); 
			}
			else
			{
				cf = fields.iterator().next();
			}
		}	
		if(cf != null)
		{	
			CustomFieldType cfType = cf.getCustomFieldType();
			if(!(cfType instanceof NumberCFType))
			{	
				try
				{
					Object obj = cfType.getSingularObjectFromString("2");
					if(!(obj instanceof Double))
					{
						messages.addErrorMessage("The custom field " + field + " is not a Number field"); 
					}
				}
				catch(Exception e)
				{
					messages.addErrorMessage("The custom field " + field + " is not a Number field"); 
				}	
			}	
		}
	}

	private void validateOperator(String operator, MessageSet messages)
	{
		if(!ArrayUtils.contains(validOperators, operator))
		{
			messages.addErrorMessage("Invalid Operator as 2nd argument for " + getFunctionName()); 
		}
	}

	/**
	 * Accepts anything Double.parseDouble reads, such as "-2.5" or "1e3".
	 */
	private void validateNumber(String number, MessageSet messages)
	{
		try
		{
			Double.parseDouble(number);
		}
		catch(NumberFormatException ne)
		{
			messages.addErrorMessage("Third argument should be a number for " + getFunctionName()); 
		}	
	}

}
