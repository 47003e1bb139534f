/*
 * Resolves a JQL function that takes no arguments and matches the projects in the querying user's
 * project history. On a cache miss it reads that history without permission checks and parses each
 * entry's entity id as a project id. It drops ids whose project no longer exists or that fall
 * outside the function's mapped project ids, then caches the list under the user, operand and
 * security-override key.
 */
package com.obsavan.function.project;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RecentProjectFunction extends AbstractJqlFunction {
  private static final Logger log = Logger.getLogger(RecentProjectFunction.class);

  private final UserProjectHistoryManager userProjectHistoryManager;
  private final ProjectManager projectManager;
  private final JQLCacheManager jqlCacheManager;
  private final ActiveObjects ao;

  public RecentProjectFunction(final UserProjectHistoryManager userProjectHistoryManager, final ProjectManager projectManager, final JQLCacheManager jqlCacheManager,
      final ActiveObjects ao) {
    this.userProjectHistoryManager = userProjectHistoryManager;
    this.projectManager = projectManager;
    this.jqlCacheManager = jqlCacheManager;
    this.ao = ao;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.PROJECT;
  }

  public int getMinimumNumberOfExpectedArguments() {
    return 0;
  }

  public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
    List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
    if (LicenseUtils.isValid()) {
      JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                                             queryCreationContext.isSecurityOverriden());
      List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
      if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals!=null) {
        literals.addAll(cachedLiterals);
      } else {
        // History is read for the querying user, and the resulting literals keep the order in
        // which the history manager returns the entries.
        final List<UserHistoryItem> projects = userProjectHistoryManager.getProjectHistoryWithoutPermissionChecks(queryCreationContext.getUser());
        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(),ao);
  
        for (UserHistoryItem userHistoryItem : projects) {
          String value = userHistoryItem.getEntityId();
          try {
            // Entity ids are strings: "10000" becomes 10000, while a non-numeric id throws, is
            // logged and skipped below, and does not fail the whole query.
            Long projectID = new Long(value);
            // Ids of projects that no longer exist are dropped before the mapping check.
            if (projectManager.getProjectObj(projectID) != null) {
              // An empty mapping accepts every existing project; otherwise the id must appear in
              // the mapped list.
              if(mappedProjects.size() == 0 || (mappedProjects.contains(projectID)))
                literals.add(new QueryLiteral(functionOperand, projectID));
            }
          } catch (NumberFormatException e) {
            log.warn(String.format("User history returned a non numeric project ID '%s'.", value));
          }
        }
        // Cached on every miss, even when empty; an invalid licence returns an empty list without
        // reading or writing the cache.
        jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);
      }
    }
    return literals;
  }

  /**
   * Licence and caller access each return a single error and end the checks; only when both pass
   * does the base class check that no arguments were given.
   */
  public MessageSet validate(final User user, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
    if (!LicenseUtils.isValid()) {
       MessageSet messages = new MessageSetImpl();
      messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
      return messages;
    } else if (!Helper.isValidUser(user, getFunctionName(),ao)) {
      MessageSet messages = new MessageSetImpl();
      messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
      return messages;
    } else {
      return validateNumberOfArgs(functionOperand, 0);
    }
  }
}
