// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/** Builds a query as JQL text; there is no search engine behind it. */
public class JqlQueryBuilder {
    private final JqlClauseBuilder where = new JqlClauseBuilder(this);

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public Query buildQuery() {
        final String jql = where.toString();
        return new Query() {
            public String toString() {
                return jql;
            }
        };
    }
}
