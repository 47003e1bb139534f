/*
 * Resolves a JQL version function that takes one numeric version ID and returns the IDs of
 * versions in that version's project whose sequence is lower, that is, ordered before it. validate
 * checks the licence, the calling user, the argument count, that the argument is all digits and
 * that the version exists. getValues repeats only the digit and existence checks, returning an
 * empty list when either fails. Every candidate must also pass canSeeVersion, which depends on the
 * caller's browse permission unless security is overridden, and results are cached per user,
 * operand and override flag through JQLCacheManager.
 */
package com.obsavan.function.version;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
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
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.NumberUtils;

public class VersionsBeforeFunction extends AbstractJqlFunction {

    private final VersionManager versionManager;
    private final PermissionManager permissionManager;
    private final JQLCacheManager jqlCacheManager;

    public VersionsBeforeFunction(VersionManager versionManager, PermissionManager permissionManager, JQLCacheManager jqlCacheManager) {
        this.versionManager = versionManager;
        this.permissionManager = permissionManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    /**
     * When the licence is valid, a cached list is reused unless the cache delay property is "0";
     * then the list is recomputed on every call and still stored in the cache, including when it
     * is empty.
     */
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        operand.getArgs();

        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);

            if (!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                String versionIdAsString = operand.getArgs().get(0);
                // Only non-empty all-digit strings pass isDigits, so "-5", "12a" or "" give no
                // literals; a digit string beyond the range of a long passes but makes new Long
                // throw NumberFormatException.
                if (NumberUtils.isDigits(versionIdAsString)) {
                    Long versionId = new Long(versionIdAsString);
                    Version versionObj = versionManager.getVersion(versionId);
                  
                    if(versionObj != null) {
                        Project project = versionObj.getProjectObject();
                        Collection<Version> versions = project.getVersions();

                        for (Version version : versions) {
                            // The strict comparison leaves the given version out: with sequences
                            // 1, 2 and 3 and an argument at sequence 3, the versions at sequences
                            // 1 and 2 are returned.
                            if (version.getSequence() < versionObj.getSequence() && canSeeVersion(context, version)) {
                                literals.add(new QueryLiteral(operand, version.getId()));
                            }
                        }
                    }
                }
                jqlCacheManager.addToCache(cacheKey, literals);
            }
        }
        return literals;
    }

    // 10 is the browse project permission
    private boolean canSeeVersion(QueryCreationContext context, Version v) {
        // The security override skips the permission check; otherwise the user must hold
        // Permissions.BROWSE on the version's project.
        return context.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, v.getProjectObject(), context.getUser());
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: licence,
     * Helper.isValidUser, argument count, digits, then version existence. The initial set is
     * replaced by the result of validateNumberOfArgs, and any later errors are added to that set.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        operand.getArgs();
        MessageSet messages = new MessageSetImpl();
        
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            messages = validateNumberOfArgs(operand, 1);
        
            if (!messages.hasAnyErrors()) {
                String versionIdAsString = operand.getArgs().get(0);
                if (!NumberUtils.isDigits(versionIdAsString)) {
                        messages.addErrorMessage("The argument should be a valid Version ID in " + getFunctionName());                    
                } else {
                    // The version has to exist when the query is validated; if it is removed
                    // before getValues runs, getValues yields no literals.
                    Long versionId = new Long(versionIdAsString);
                    Version version = versionManager.getVersion(versionId);
                    if(version == null) {
                        messages.addErrorMessage("Invalid Version ID in " + getFunctionName());
                    }
                }
            }
        }

        return messages;
    }
}
