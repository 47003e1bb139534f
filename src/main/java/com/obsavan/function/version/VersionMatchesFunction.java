/*
 * Resolves a JQL version function whose single argument is a regular expression, returning the IDs
 * of every version known to the version manager, across projects, whose whole name matches it.
 * validate enforces the argument rules before a query runs, while getValues repeats only the empty
 * and leading '*' checks, so length and regex syntax are checked in validate alone. Results are
 * cached per user, operand and security-override flag through the shared JQLCacheManager, and no
 * values are produced when the licence check fails.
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
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class VersionMatchesFunction extends AbstractJqlFunction {

    private final VersionManager versionManager;
    private final JQLCacheManager jqlCacheManager;

    public VersionMatchesFunction(VersionManager versionManager, JQLCacheManager jqlCacheManager) {
        this.versionManager = versionManager;
        this.jqlCacheManager = jqlCacheManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    /**
     * Returns an empty list when the licence check fails. Otherwise a cached list is reused unless
     * the cache delay property is "0"; in that case the versions are recomputed on every call, but
     * the fresh list is still written to the cache.
     */
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);

            if (!PropertyUtil.getCacheDelay().equals("0") && cachedLiterals != null) {
                literals.addAll(cachedLiterals);
            } else {
                List<String> args = operand.getArgs();

                // Any argument count other than one yields no literals, and that empty list is
                // cached like any other result.
                if (args.size() == 1) {
                    String pattern = args.get(0);

                    // A leading '*' has nothing to repeat and would make regex compilation fail,
                    // so such patterns are skipped here as well as rejected in validate.
                    if (TextUtils.stringSet(pattern) && !pattern.startsWith("*")) {
                        Collection<Version> versionObjects = versionManager.getAllVersions();

                        for (Version version : versionObjects) {
                            // String.matches needs the whole name to match: pattern "1\\..*"
                            // selects "1.2" but not "v1.2".
                            if (version.getName().matches(pattern)) {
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

    /**
     * Checks run in order and stop at the first failure: licence, argument count, then length,
     * leading '*' and regex syntax.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }

        MessageSet messages = validateNumberOfArgs(operand, 1);

        if (!messages.hasAnyErrors()) {
            String pattern = operand.getArgs().get(0);

            // The length test comes first, so "*" or "1.0" (3 characters) get the length message,
            // while "1.0." with 4 characters goes on to the later checks.
            if (!TextUtils.stringSet(pattern) || pattern.length() <= 3) {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " should have atleast 4 characters");
            } else if (pattern.startsWith("*")) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
            } else if (!Helper.isValidPattern(pattern)) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression");
            }
        }

        return messages;
    }

}
