/*
 * Finds issues by how many watchers they have, as a JQL function that returns issue ids. validate
 * checks the argument shapes before getValues runs: no argument, a number, a number and an
 * operator, or a number, an operator and a username. getValues either reuses a cached literal list
 * for the same user, operand and security flag, or loads every issue the searching user can see
 * through getAllIssues. It then counts each issue's watcher usernames and keeps the ids that pass
 * the test, handing the two- and three-argument forms to handleOperators. A freshly computed list
 * is stored in the cache under the same key.
 */
package com.obsavan.function.issue;

import com.atlassian.core.user.UserUtils;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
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
import com.obsavan.util.PropertyUtil;
import com.atlassian.crowd.embedded.api.User;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/*
    JQL function that can be used to find Issues that have
    a specific number of watchers.
 */
public class WatcherCountFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(WatcherCountFunction.class);
    private final SearchService searchService;
    private final WatcherManager watcherManager;
    private final JQLCacheManager jqlCacheManager;
    /**
     * The comparison operators accepted as the second argument. validateOperator checks against
     * this array and handleOperators has one branch per entry, so adding an operator means
     * changing both.
     */
    private static final String[] validOperators = {"<", "<=", "=", "!=", ">", ">="};

    public WatcherCountFunction(SearchService searchService, WatcherManager watcherManager, JQLCacheManager jqlCacheManager) {
        this.searchService = searchService;
        this.watcherManager = watcherManager;
        this.jqlCacheManager = jqlCacheManager;
    }


    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Zero because the function also works with no arguments, in which case it matches issues with
     * at least one watcher; validate caps the argument count at three.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();

        List<QueryLiteral> queryLiterals = new LinkedList<QueryLiteral>();
        // Without a valid licence nothing is searched or cached and the empty list is returned, so
        // the clause matches no issues.
        if (LicenseUtils.isValid()) {
            // The key combines the searching user, the operand with its arguments and the
            // security-override flag, so different users or argument lists get separate entries.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> literals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey);
            // A cached list is reused only when the cache delay property is not "0". With "0", or
            // on a cache miss, the search runs again and its result is still written to the cache
            // below.
            if (!PropertyUtil.getCacheDelay().equals("0") && literals != null) {
                queryLiterals.addAll(literals);
            } else {

                try {
                    int watcherCnt = 0;

                    // Every issue with an issue type that the user can see is loaded and checked
                    // one by one, so cost grows with the number of visible issues.
                    List<Issue> allIssues = getAllIssues(queryCreationContext.getUser());
                    for (Issue issue : allIssues) {
                        // The count is the size of the current watcher username list, and the same
                        // list is used for the username check in the three-argument form.
                        List watchers = watcherManager.getCurrentWatcherUsernames(issue.getGenericValue());
                        int watcherCntOnIssue = watchers.size();
                        if (args.size() == 0) {
                            if (watcherCntOnIssue > 0)
                                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
                        } else if (args.size() == 1) {
                            // A single argument means an exact match: with args ("2"), an issue
                            // with 2 watchers is kept and one with 3 is not. The number is parsed
                            // again for each issue; validate has already rejected non-numeric
                            // input.
                            watcherCnt = Integer.parseInt(args.get(0));
                            if (watcherCntOnIssue == watcherCnt) {
                                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
                            }
                        } else if (args.size() == 2) {
                            handleOperators(functionOperand, args, queryLiterals, issue, watcherCntOnIssue);
                        } else if (args.size() == 3) {
                            //Only count issues the given user is watching
                            String user = args.get(2);
                            // The third argument is compared against watcher usernames, so an
                            // issue is considered only when that user watches it, and then the
                            // count and operator test applies to all of its watchers.
                            if (watchers.contains(user)) {
                                handleOperators(functionOperand, args, queryLiterals, issue, watcherCntOnIssue);
                            }
                        }
                    }
                    // Only reached when the search succeeded. A failed search fails the query and
                    // caches nothing.
                    jqlCacheManager.addToCache(cacheKey, queryLiterals);
                } catch (SearchException e) {
                    log.error("Unexpected Error while Searching:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        }
        return queryLiterals;
    }

    /**
     * The first argument is the number and the second the operator, and the issue's count sits on
     * the left: args ("2", ">") keeps an issue with 3 watchers and skips one with 2. An operator
     * outside the six handled here adds nothing.
     */
    private void handleOperators(FunctionOperand functionOperand, List<String> args, List<QueryLiteral> queryLiterals, Issue issue, int watcherCntOnIssue) {
        int watcherCnt;
        String operator;
        watcherCnt = Integer.parseInt(args.get(0));
        operator = args.get(1);
        if (operator.equals("=")) {
            if (watcherCntOnIssue == watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        } else if (operator.equals("!=")) {
            if (watcherCntOnIssue != watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        } else if (operator.equals("<")) {
            if (watcherCntOnIssue < watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        } else if (operator.equals("<=")) {
            if (watcherCntOnIssue <= watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        } else if (operator.equals(">")) {
            if (watcherCntOnIssue > watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        } else if (operator.equals(">=")) {
            if (watcherCntOnIssue >= watcherCnt) {
                queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
            }
        }
    }

    /**
     * Reports problems in the returned MessageSet instead of throwing, and zero arguments need no
     * checks. The licence check comes first, so without a licence no argument is examined.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");

        } else if (args != null && args.size() > 3) {
            messageSet.addErrorMessage("No of arguments cannot be more than three for " + this.getFunctionName());
        } else if (args != null && args.size() == 1) {
            validateNumber(args.get(0), messageSet);

        } else if (args != null && args.size() == 2) {
            validateNumber(args.get(0), messageSet);
            validateOperator(args.get(1), messageSet);
        } else if (args != null && args.size() == 3) {
            validateNumber(args.get(0), messageSet);
            validateOperator(args.get(1), messageSet);

            // The username must belong to an existing user, while getValues only compares it
            // against watcher usernames.
            if (!UserUtils.existsUser(args.get(2))) {
                messageSet.addErrorMessage("Invalid User:" + args.get(2) + " in " + this.getFunctionName());
            }
        }
        return messageSet;
    }

    private void validateOperator(String operator, MessageSet messageSet) {
        if (!ArrayUtils.contains(validOperators, operator)) {
            messageSet.addErrorMessage("Invalid Operator as 2nd argument for " + this.getFunctionName());
        }
    }

    /**
     * Only checks that the text parses as an int, so zero and negative values pass.
     */
    private void validateNumber(String input, MessageSet messageSet) {
        try {
            Integer.parseInt(input);

        } catch (NumberFormatException ne) {
            messageSet.addErrorMessage("First argument should be a number for " + this.getFunctionName());
        }
    }

    /**
     * Matches issues whose issue type is not empty and runs the query as the given user with an
     * unlimited pager, so every match comes back in one list with no page limit.
     */
    private List<Issue> getAllIssues(User user) throws SearchException {
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        builder.where().issueType().isNotEmpty();
        Query query = builder.buildQuery();
        SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }


}
