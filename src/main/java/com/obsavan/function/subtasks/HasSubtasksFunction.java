/*
 * Resolves a JQL function that matches parent issues, meaning issues with at least one sub-task,
 * optionally only parents with a sub-task of a named type. getValues does any work only with a
 * valid licence and sub-tasks enabled. On a cache miss, getIssues queries the Jira database
 * directly for parent ids, limited to the function's mapped projects when any are set. Each id is
 * kept only if isValidIssue finds the issue for the querying user. validate checks the licence,
 * caller access, the sub-task option and the optional type name.
 */
package com.obsavan.function.subtasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class HasSubtasksFunction extends AbstractJqlFunction {
  /**
   * Datasource field type name for which table names are prefixed with the schema name.
   */
  private final static String MSSQL = "mssql";

  private final JQLCacheManager jqlCacheManager;
  private final ConstantsManager constantsManager;
  private final ApplicationProperties applicationProperties;
  /**
   * Fetches each candidate issue as the querying user so that issues they cannot see are left out.
   */
  private final JqlIssueSupport issueSupport;
  private final ActiveObjects ao;

  public HasSubtasksFunction(final ConstantsManager constantsManager, final JQLCacheManager jqlCacheManager, final ApplicationProperties applicationProperties,
      final JqlIssueSupport issueSupport, final ActiveObjects ao
  ){
    this.constantsManager = constantsManager;
    this.jqlCacheManager = jqlCacheManager;
    this.applicationProperties = applicationProperties;
    this.issueSupport = issueSupport;
    this.ao = ao;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  public int getMinimumNumberOfExpectedArguments() {
    return 0;
  }

  public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
    List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

    // With sub-tasks disabled, or an invalid licence, the list stays empty and the cache is
    // neither read nor written.
    if (LicenseUtils.isValid() && applicationProperties.getOption(APKeys.JIRA_OPTION_ALLOWSUBTASKS)) {
      JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                                             queryCreationContext.isSecurityOverriden());
      List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
      
      if(Helper.lookInCache(getFunctionName(),ao) && cachedLiterals!=null) {
        literals.addAll(cachedLiterals);
      } else {
        List<String> args = functionOperand.getArgs();
        User user = queryCreationContext.getUser();
        // Only a single argument is taken as the sub-task type name; with none, parents of
        // sub-tasks of any type match.
        String subtaskType = args.size() == 1 ? args.get(0) : null;
        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(),ao);
        // Candidate ids come straight from the database without permission checks; the loop below
        // drops those the user cannot see, at one issue lookup per id.
        List<Long> validIssueIds = getIssues(subtaskType, mappedProjects);
        for (Long id : validIssueIds) {
          if (isValidIssue(id, user)) {
            literals.add(new QueryLiteral(functionOperand, id));
          }
        }
        jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(),ao);
      }
    }
    return literals;
  }

  /**
   * Returns ids of issues that are the source of a link whose type is named jira_subtask_link,
   * which is how Jira links a parent to its sub-tasks, optionally narrowed by sub-task type name
   * and by project. Any failure while connecting or querying is rethrown as a RuntimeException.
   * The result set, statement and connection are then closed in that order, each only if it was
   * opened.
   */
  private List<Long> getIssues(String subtaskType, List<Long> mappedProjects) {
    List<Long> validIssueIds = new ArrayList<Long>();
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    StringBuffer projects = new StringBuffer("");
    // Joins the mapped ids into a comma-separated list for an IN clause: ids 10000, 10001 and
    // 10002 give "10000,10001,10002", because cnt counts commas written and stops one short of the
    // list size.
    if (mappedProjects.size() != 0){
      int cnt = 0;
      for(Long mappedProject : mappedProjects){
        projects.append(mappedProject);
        if(cnt < (mappedProjects.size() - 1)){
          projects.append(",");
          ++cnt;
        }
      }
    }
    try {
      DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
      connection = new DefaultOfBizConnectionFactory().getConnection();

      String schema = "";
      // MS SQL tables are addressed with the schema prefix
      if (MSSQL.equals(datasourceInfo.getFieldTypeName())) {
        schema = datasourceInfo.getSchemaName() + ".";
      }

      StringBuffer query = new StringBuffer();
      // Without a type, the source of any sub-task link matches.
      if (subtaskType == null) {
        query.append("select JI.ID from ")
          .append(schema)
          .append("jiraissue JI ")
          .append("where JI.ID in (select distinct IL.SOURCE from ")
          .append(schema)
          .append("issuelink IL ")
          .append("where IL.LINKTYPE = (select id from ")
          .append(schema)
          .append("issuelinktype ILT where ILT.LINKNAME = 'jira_subtask_link'))");
        // The project filter applies to the parent issue JI, not to its sub-tasks.
        if(mappedProjects.size() != 0){
          query.append(" and JI.PROJECT IN (" + projects.toString() + ")");
        }
      } else {
        // With a type, a link counts only when its destination, the sub-task, has an issue type
        // whose name equals the single bound parameter.
        query.append("select JI.ID from ")
          .append(schema)
          .append("jiraissue JI ")
          .append("where JI.ID in (select distinct IL.SOURCE from ")
          .append(schema)
          .append("issuelink IL ")
          .append("where IL.LINKTYPE = (select id from ")
          .append(schema)
          .append("issuelinktype ILT where ILT.LINKNAME = 'jira_subtask_link') ")
          .append("and IL.DESTINATION in (select JI1.ID from ")
          .append(schema)
          .append("jiraissue JI1 ")
          .append("where JI1.issuetype = (select IT.ID from ")
          .append(schema)
          .append("issuetype IT where IT.PNAME=?)))");
        // As in the untyped query, this limits the parents to the mapped projects.
        if(mappedProjects.size() != 0){
          query.append(" and JI.PROJECT IN (" + projects.toString() + ")");
        }
      }
      // A scrollable result set is requested because reading starts with first(), which a
      // forward-only cursor need not support.
      statement = connection.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      if (subtaskType != null) {
        // The type name fills the only placeholder; the untyped query has none, so nothing is
        // bound there.
        statement.setString(1, subtaskType);
      }
      statement.execute();
      resultSet = statement.getResultSet();
      // first() returns false on an empty result, so the loop adds nothing and an empty list is
      // returned.
      boolean has_data = resultSet.first();
      while (has_data) {
        validIssueIds.add(resultSet.getLong(1));
        has_data = resultSet.next();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return validIssueIds;
  }

  private boolean isValidIssue(Long id, User user) {
    // getIssue returns null for an issue the user may not see, which excludes that id.
    return issueSupport.getIssue(id, user) != null;
  }

  /**
   * Checks stop at the first failing condition, and arguments are examined only after licence,
   * caller access and the sub-task option pass. No argument is allowed; one argument must be a
   * non-blank sub-task type name; more than one is rejected.
   */
  public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
    MessageSet messageSet = new MessageSetImpl();
    if (!LicenseUtils.isValid()) {
      messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
    } else if (!Helper.isValidUser(user, getFunctionName(),ao)) {
      messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    } else if (!applicationProperties.getOption(APKeys.JIRA_OPTION_ALLOWSUBTASKS)) {
      messageSet.addErrorMessage("Subtasks are not enabled!");
    } else {
      List<String> args = functionOperand.getArgs();
      if (args.size() > 1) {
        messageSet.addErrorMessage("Cannot have more than 1 argument for " + getFunctionName());
      } else if (args.size() == 1) {
        String subtaskType = args.get(0);
        if (TextUtils.stringSet(subtaskType)) {
          validateSubtask(subtaskType, messageSet);
        } else {
          messageSet.addErrorMessage("Subtask Type not given in " + getFunctionName());
        }
      }
    }
    return messageSet;
  }

  private void validateSubtask(String subtaskType, MessageSet messageSet) {
    boolean validType = false;
    Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();
    for (IssueType issueType : issueTypes) {
      // Only sub-task issue types count, compared by exact, case-sensitive name, so a standard
      // issue type with the requested name is rejected.
      if (issueType.isSubTask() && issueType.getName().equals(subtaskType)) {
        validType = true;
        break;
      }
    }
    if (!validType) {
      messageSet.addErrorMessage("Invalid Subtask Type given in " + getFunctionName());
    }
  }

}
