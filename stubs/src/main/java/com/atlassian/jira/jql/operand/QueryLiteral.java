// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

/** One value that a function hands back: a string or a number. */
public class QueryLiteral {
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral(FunctionOperand sourceOperand, String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(FunctionOperand sourceOperand, Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }
}
