/*
 * Provides a JQL function that returns the ids of versions released after a given date, or before
 * it when a second argument of false is given. getValues first checks the licence, then looks in
 * JQLCacheManager under a key built from the user, the operand and the security-override flag. On
 * a miss it scans every version, filters each by release date and by canSeeVersion, and stores the
 * list in the cache. validate checks the licence, the user's right to run the function and the
 * argument count and formats before any search runs.
 */
package com.obsavan.function.version;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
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

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VersionsReleasedAfterDateFunction extends AbstractJqlFunction {

	private final VersionManager versionManager;
	private final PermissionManager permissionManager;
	private final JQLCacheManager jqlCacheManager;
	private final ActiveObjects ao;

	public VersionsReleasedAfterDateFunction(
			VersionManager versionManager,
			PermissionManager permissionManager,
			JQLCacheManager jqlCacheManager,
			ActiveObjects ao) {
		this.versionManager = versionManager;
		this.permissionManager = permissionManager;
		this.jqlCacheManager = jqlCacheManager;
		this.ao=ao;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.VERSION;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 1;
	}

	@Override
	public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand,
			TerminalClause clause) {
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		List<String> args = operand.getArgs();	
		if(LicenseUtils.isValid()){
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			@SuppressWarnings("unchecked")
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(),ao);		
			if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals != null){
				literals.addAll(cachedLiterals);
			}
			else{
				Collection<Version> versionObjects = versionManager.getAllVersions();
				List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
				try {					
					Date date = null;
					// Defaults to true, so a single argument selects versions released after the
					// date. A second argument of "false" switches to versions released before it.
					// Boolean.parseBoolean gives true only for "true", ignoring case.
					boolean negative=true;
					if(args.size() == 1){
						date = DateUtil.getDate(args.get(0));					
					}
					else if(args.size() == 2){
						date = DateUtil.getDate(args.get(0));
						negative = Boolean.parseBoolean(args.get(1));
					}
					// When no date was obtained, no version matches, and the empty list is still
					// cached and returned below.
					if(date != null){
						for (Version version : versionObjects) {
							if(negative){
								// The comparison is strict, so a version released at exactly the
								// given instant is excluded. Versions with no release date never
								// match in either direction.
								if(version.getReleaseDate() != null &&
										version.getReleaseDate().after(date)){
									if(canSeeVersion(context, version, mappedProjects)){
										literals.add(new QueryLiteral(operand, version.getId()));
									}
								}
							}
							else{
								if(version.getReleaseDate() != null &&
										version.getReleaseDate().before(date)){
									if(canSeeVersion(context, version, mappedProjects)){
										literals.add(new QueryLiteral(operand, version.getId()));
									}
								}
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}		
				// The cache is written even when the list is empty, so a later identical query
				// with caching enabled gets the empty result without rescanning.
				jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);
			}
		}
		return literals;
	}

	/**
	 * Visible means the user has browse permission on the version's project, unless the context
	 * overrides security, and the project is in the mapped list. An empty mapped list applies no
	 * project restriction. For example, with a mapped list of [10000], a version in project 10001
	 * is dropped even when it can be browsed.
	 */
	private boolean canSeeVersion(QueryCreationContext context,
			Version version, List<Long> mappedProjects) {
		return (context.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE,version.getProjectObject(),context.getUser())) 
				&& (mappedProjects.size() == 0 || mappedProjects.contains(version.getProjectObject().getId()));
	}

	@Override
	public MessageSet validate(User user, FunctionOperand operand,TerminalClause clause) {
		List<String> args = operand.getArgs();
		MessageSet messages = new MessageSetImpl();
		if(!LicenseUtils.isValid()){
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if(!Helper.isValidUser(user, getFunctionName(),ao)){
			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}
		else if(args != null && args.size() > 2){
			messages.addErrorMessage("No of arguments cannot be more than two for "+getFunctionName());
		}
		else if(args.size() == 1){
			String date = operand.getArgs().get(0);
			validateDate(date, messages);
		}
		else if(args.size() == 2){
			String date = operand.getArgs().get(0);
			validateDate(date, messages);
			String trueOrFalse = operand.getArgs().get(1);
			// The match is exact and case-sensitive, so "TRUE" is rejected here even though
			// Boolean.parseBoolean in getValues would accept it.
			if(!"true".equals(trueOrFalse) && !"false".equals(trueOrFalse)){
				messages.addErrorMessage("Second argument in " +getFunctionName()+" must be true or false");
			}
		}
		return messages;
	}

	private void validateDate(String date, MessageSet messages) {
		if(!DateUtil.isValidateDate(date)){
			messages.addErrorMessage("Invalid Date as argument in " +getFunctionName()+". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
		}		
	}

}
