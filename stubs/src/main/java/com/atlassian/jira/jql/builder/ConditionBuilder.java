// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.jql.builder;

import java.util.Arrays;
import java.util.List;

/** The condition on one field of a query, written as JQL text. */
public class ConditionBuilder {
    private final JqlClauseBuilder clauses;
    private final String field;

    ConditionBuilder(JqlClauseBuilder clauses, String field) {
        this.clauses = clauses;
        this.field = field;
    }

    public JqlClauseBuilder inFunc(String functionName, String... args) {
        return clauses.append(field + " in " + call(functionName, Arrays.asList(args)));
    }

    public JqlClauseBuilder notInFunc(String functionName, String... args) {
        return notInFunc(functionName, Arrays.asList(args));
    }

    public JqlClauseBuilder notInFunc(String functionName, List<String> args) {
        return clauses.append(field + " not in " + call(functionName, args));
    }

    public JqlClauseBuilder isNotEmpty() {
        return clauses.append(field + " is not EMPTY");
    }

    /**
     * Arguments are quoted as given: inFunc("f", "a") on issue appends issue in f("a"), where JIRA
     * adds a function operand.
     */
    private static String call(String functionName, List<String> args) {
        StringBuilder call = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.size(); i++) {
            call.append(i > 0 ? ", " : "").append('"').append(args.get(i)).append('"');
        }
        return call.append(')').toString();
    }
}
