/*
 * Resolves a JQL function that matches projects in which a given user holds a given project role.
 * On a cache miss, getValues reads the role name and an optional user name from the arguments. It
 * takes the candidate projects from the function's mapped project ids, or all projects when none
 * are mapped. It keeps each project where that user holds the role and the querying user may
 * browse it, then stores the list in the cache. validate checks the licence, caller access and the
 * one-or-two argument form.
 */
package com.obsavan.function.project;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProjectWithUserInRoleFunction extends AbstractJqlFunction {
  private final PermissionManager permissionManager;
  private final ProjectRoleManager projectRoleManager;
  private final ProjectManager projectManager;
  private final JQLCacheManager jqlCacheManager;
  private final ActiveObjects ao;

  public ProjectWithUserInRoleFunction(final PermissionManager permissionManager, final ProjectRoleManager projectRoleManager, final ProjectManager projectManager,
      final JQLCacheManager jqlCacheManager, final ActiveObjects ao) {
    this.permissionManager = permissionManager;
    this.projectRoleManager = projectRoleManager;
    this.projectManager = projectManager;
    this.jqlCacheManager = jqlCacheManager;
    this.ao = ao;
  }

  @Override
  public JiraDataType getDataType() {
    return JiraDataTypes.PROJECT;
  }

  @Override
  public int getMinimumNumberOfExpectedArguments() {
    return 1;
  }

  @Override
  public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
    final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
    if (LicenseUtils.isValid()) {
      // The key combines the querying user, the operand with its arguments and the
      // security-override flag, so the same call by another user, or with override toggled, gets
      // its own entry.
      JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                                             queryCreationContext.isSecurityOverriden());
      List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
      // A cached list is reused only when Helper.lookInCache allows it for this function and the
      // cache actually returned an entry; its elements are copied into the fresh list.
      if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals!=null) {
        literals.addAll(cachedLiterals);
      } else {
        User user = null;
        // With two arguments the second names the user whose role membership is tested, and an
        // unknown name leaves user null so no project matches; with one argument the querying user
        // is tested.
        if (functionOperand.getArgs().size() == 2) {
          user = UserUtils.getUser(functionOperand.getArgs().get(1));
        } else {
          user = queryCreationContext.getUser();
        }
  
        String role = functionOperand.getArgs().get(0);
        final ProjectRole projectRole = projectRoleManager.getProjectRole(role);
        // An unknown role or user skips the project scan, so an empty list reaches the cache
        // below.
        if (projectRole != null && user != null) {
  
          List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(),ao);
          List<Project> projects = new ArrayList<Project>();
          // An empty mapping makes every project a candidate; a non-empty one limits the scan to
          // those ids, in mapping order.
          if(projectIds.size() == 0)
            projects = projectManager.getProjectObjects();
          else{
            for(Long projectId : projectIds){
              // A mapped project that has since been deleted is skipped.
              Project project = projectManager.getProjectObj(projectId);
              if (project != null)
                projects.add(project);
            }
          }
  
          for (final Project project : projects) {
            if (projectRoleManager.isUserInProjectRole(user, projectRole, project)) {
              // Role membership is tested for the target user, but browse permission for the
              // querying user, so with security not overridden a caller only gets projects they
              // can browse.
              if (queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, project, queryCreationContext.getUser())) {
                literals.add(new QueryLiteral(functionOperand, project.getId()));
              }
            }
          }
        }
        // Reached on every miss, including failed role or user resolution, so empty results are
        // cached too; with an invalid licence nothing is looked up or cached.
        jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);
      }
    }
    return literals;
  }

  /**
   * Checks stop at the first failure, in this order: licence, caller access, argument count of one
   * or two, then the names. With two arguments both the role and the user are checked, so both
   * errors can be reported together.
   */
  public MessageSet validate(final User remoteUser, final FunctionOperand operand, final TerminalClause terminalClause) {
    final MessageSet messages = new MessageSetImpl();
    if (!LicenseUtils.isValid()) {
      messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
    } else if (!Helper.isValidUser(remoteUser, getFunctionName(),ao)) {
      messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    } else if (operand.getArgs().size() < 1) {
      messages.addErrorMessage("Minimum one argument required in " + getFunctionName());
    } else if (operand.getArgs().size() > 2) {
      messages.addErrorMessage("Cannot have more than two arguments in " + getFunctionName());
    } else if (operand.getArgs().size() == 2) {
      String role = operand.getArgs().get(0);
      validateRole(messages, role);
      String user = operand.getArgs().get(1);
      validateUser(messages, user);
    } else if (operand.getArgs().size() == 1) {
      String role = operand.getArgs().get(0);
      validateRole(messages, role);
    }
    return messages;
  }

  private void validateRole(MessageSet messages, String roleName) {
    ProjectRole role = projectRoleManager.getProjectRole(roleName);
    if (role == null) {
      messages.addErrorMessage("Invalid Project Role in " + getFunctionName());
    }
  }

  private void validateUser(MessageSet messages, String user) {
    if (!UserUtils.userExists(user)) {
      messages.addErrorMessage("Invalid User:" + user + " in " + getFunctionName());
    }
  }
}
