/*
 * Answers a JQL function that returns the IDs of versions whose release date falls on the same
 * calendar day as a date given as the only argument. DateUtil parses the argument; according to
 * the validation message, it accepts yyyy/MM/dd or relative dates. getValues scans all versions,
 * keeps same-day matches the user may browse unless security is overridden, and caches the
 * literals per user, operand and override flag. validate rejects more than one argument and any
 * date DateUtil cannot read.
 */
package com.obsavan.function.version;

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

import org.apache.commons.lang.time.DateUtils;

public class ReleasedOnFunction extends AbstractJqlFunction {

    private final VersionManager versionManager;
    private final PermissionManager permissionManager;
    private final JQLCacheManager jqlCacheManager;

    public ReleasedOnFunction(VersionManager versionManager,
            PermissionManager permissionManager, JQLCacheManager jqlCacheManager) {
        this.versionManager = versionManager;
        this.permissionManager = permissionManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // At least one argument, the date, is expected.
        return 1;
    }

    /**
     * The unchecked cast turns the cache's untyped element back into a list of literals.
     */
    @SuppressWarnings("unchecked")
    public List<QueryLiteral> getValues(QueryCreationContext context,
            FunctionOperand operand, TerminalClause clause) {

        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        List<String> args = operand.getArgs();
        
        // Without a valid licence the list stays empty and nothing is cached.
        if(LicenseUtils.isValid()) {
    		JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
    		List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)jqlCacheManager.getElementFromCache(cacheKey);

    		// A cache delay of "0" skips any stored entry and recomputes.
    		if(!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
    			literals.addAll(cachedLiterals);
    		} else {
    			Collection<Version> versionObjects = versionManager.getAllVersions();
    			try {
    				// Only the one-argument form produces matches; any other count leaves the list
    				// empty, and that empty list is still cached.
    				if (args.size() == 1) {

    					// Parsing happens before the loop, so a ParseException here means no
    					// version is examined, and the empty list is cached.
    					Date date = DateUtil.getDate(args.get(0));
    					for (Version version : versionObjects) {
    						Date releaseDate = version.getReleaseDate();

    						if (releaseDate != null
    								&& DateUtils.isSameDay(releaseDate, date)) {
    							if (canSeeVersion(context, version)) {
    								literals.add(new QueryLiteral(operand,
    										version.getId()));
    							}
    						} 
    					}
    				} 
    			} catch (ParseException e) {
    				e.printStackTrace();
    			}

    			// Reached after a parse failure as well, so a failed parse is remembered under the
    			// same key like any other result.
    			jqlCacheManager.addToCache(cacheKey, literals);
    		}
    	}
        return literals;
    }

    /**
     * A version counts as visible when security is overridden or the user can browse its project.
     */
    private boolean canSeeVersion(QueryCreationContext context, Version version) {
        return context.isSecurityOverriden()
                || permissionManager.hasPermission(
                        Permissions.BROWSE,
                        version.getProjectObject(),
                        (context.getUser()));
    }

    /**
     * Only the first failure among licence, user and argument count is reported, and a single
     * argument is then checked as a date.
     */
    public MessageSet validate(User user, FunctionOperand operand,
            TerminalClause clause) {
        List<String> args = operand.getArgs();
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (args != null && args.size() > 1) {
            messages.addErrorMessage("No of arguments cannot be more than one for "
                    + getFunctionName());
        } else if (args.size() == 1) {
        	String date = operand.getArgs().get(0);
        	validateDate(date, messages);
        } 

        return messages;
    }

    /**
     * Adds one error message when DateUtil.isValidateDate refuses the text, listing the accepted
     * absolute format and relative units.
     */
    private void validateDate(String date, MessageSet messages) {
        if (!DateUtil.isValidateDate(date)) {
            messages.addErrorMessage("Invalid Date as argument in "
                    + getFunctionName() + ". " + "Use yyyy/MM/dd"
					+ " format or relative dates (y"
					+ " for year, w for weeks, "
                    + "d for days, "
					+ "h for hours, "
					+ "m for minutes)");
        }
    }

}
