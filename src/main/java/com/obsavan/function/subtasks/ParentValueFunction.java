/*
 * Resolves a JQL function that takes a JQL query and matches the sub-tasks of the issues that
 * query finds. getValues runs the query as the querying user after Helper.getModifiedQuery adjusts
 * it. It skips found issues that are themselves sub-tasks and collects the ids of the other
 * issues' sub-tasks. The list is cached under the user, operand and security-override key.
 * validate checks the licence, caller access, the single argument and that the query parses.
 */
package com.obsavan.function.subtasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ParentValueFunction extends AbstractJqlFunction {
  private static Logger log = Logger.getLogger(ParentValueFunction.class);

  private final SearchService searchService;
  private final JQLCacheManager jqlCacheManager;
  private final ActiveObjects ao;

  public ParentValueFunction(SearchService searchService, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
    this.searchService = searchService;
    this.jqlCacheManager = jqlCacheManager;
    this.ao = ao;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  public int getMinimumNumberOfExpectedArguments() {
    return 1;
  }

  public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
    List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
    if (LicenseUtils.isValid()) {
      JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                                             queryCreationContext.isSecurityOverriden());
      List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
      
      if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals!=null) {
        literals.addAll(cachedLiterals);
      } else {
        List<String> args = functionOperand.getArgs();
        // Any argument count other than one returns an empty list without caching; validate
        // rejects such operands beforehand.
        if (args.size() == 1) {
          String query = functionOperand.getArgs().get(0);
          List<Issue> validIssues = new ArrayList<Issue>();
          try {
            List<Issue> issues = executeQuery(queryCreationContext.getUser(), query);
            for (Issue issue : issues) {
              // Found issues that are themselves sub-tasks are skipped: a query finding one parent
              // with three sub-tasks plus one sub-task yields three ids.
              if (!issue.isSubTask()) {
                validIssues.addAll(issue.getSubTaskObjects());
              }
            }
            for (Issue validIssue : validIssues) {
              literals.add(new QueryLiteral(functionOperand, validIssue.getId()));
            }
            // The list is cached only after a successful search. A SearchException fails the query
            // and caches nothing, so the next call searches again.
            jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);
          } catch (SearchException e) {
            log.error("Erro during search:" + e.getMessage(), e);
            throw new RuntimeException(e);
          }
        }
      }
    }
    return literals;
  }

  /**
   * Parses the adjusted query as the given user and searches with an unlimited pager, so every
   * match comes back in one list. A query that fails to parse is logged and yields an empty list,
   * which getValues then caches like any other result.
   */
  private List<Issue> executeQuery(User user, String jqlQuery) throws SearchException {
    StringBuffer modifiedQuery = Helper.getModifiedQuery(new StringBuffer(jqlQuery),getFunctionName(),ao);
    SearchService.ParseResult parseResult = searchService.parseQuery(user, modifiedQuery.toString());
    if (parseResult.isValid()) {
      SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
      return results.getIssues();
    } else {
      log.warn("Error parsing jqlQuery: " + parseResult.getErrors());
      return Collections.emptyList();
    }
  }

  @Override
  public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
    MessageSet messages = new MessageSetImpl();
    if (!LicenseUtils.isValid()) {
      messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
    } else if (!Helper.isValidUser(user, getFunctionName(),ao)) {
      messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    } else {
      messages = validateNumberOfArgs(functionOperand, 1);
      if (!messages.hasAnyErrors()) {
        String query = functionOperand.getArgs().get(0);
        SearchService.ParseResult parseResult = searchService.parseQuery(user, query);
        if (!parseResult.isValid()) {
          messages.addErrorMessage("Invalid JQL Query in function: " + getFunctionName());
        }
      }
    }
    return messages;
  }
}
