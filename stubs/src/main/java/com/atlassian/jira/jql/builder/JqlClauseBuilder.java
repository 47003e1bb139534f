// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/** Collects the clauses of a query as JQL text. */
public class JqlClauseBuilder {
    private final JqlQueryBuilder parent;
    private final StringBuilder jql = new StringBuilder();

    JqlClauseBuilder(JqlQueryBuilder parent) {
        this.parent = parent;
    }

    /**
     * Each clause is raw text appended with no separator, so two clauses run together unless and()
     * comes between; JIRA's builder collects clause objects instead.
     */
    JqlClauseBuilder append(String text) {
        jql.append(text);
        return this;
    }

    /**
     * Values go in unquoted: project(1L, 2L) gives project in (1, 2).
     */
    private JqlClauseBuilder in(String field, Object[] values) {
        StringBuilder list = new StringBuilder();
        for (Object value : values) {
            list.append(list.length() > 0 ? ", " : "").append(value);
        }
        return append(field + " in (" + list + ")");
    }

    public JqlClauseBuilder and() {
        return append(" AND ");
    }

    public JqlClauseBuilder status(String... statuses) {
        return in("status", statuses);
    }

    public JqlClauseBuilder project(Long... projectIds) {
        return in("project", projectIds);
    }

    public JqlClauseBuilder component(Long... componentIds) {
        return in("component", componentIds);
    }

    public JqlClauseBuilder component(String... componentNames) {
        return in("component", componentNames);
    }

    public JqlClauseBuilder fixVersion(Long... versionIds) {
        return in("fixVersion", versionIds);
    }

    public JqlClauseBuilder assigneeUser(String userName) {
        return append("assignee = " + userName);
    }

    public JqlClauseBuilder assigneeIsCurrentUser() {
        return append("assignee = currentUser()");
    }

    public JqlClauseBuilder issueTypeIsStandard() {
        return append("issuetype in standardIssueTypes()");
    }

    public JqlClauseBuilder issueTypeIsSubtask() {
        return append("issuetype in subTaskIssueTypes()");
    }

    public ConditionBuilder issue() {
        return new ConditionBuilder(this, "issue");
    }

    public ConditionBuilder issueType() {
        return new ConditionBuilder(this, "issuetype");
    }

    public ConditionBuilder fixVersion() {
        return new ConditionBuilder(this, "fixVersion");
    }

    public ConditionBuilder affectedVersion() {
        return new ConditionBuilder(this, "affectedVersion");
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }

    public String toString() {
        return jql.toString();
    }
}
